/*
 * Provides a Swing panel that lists the attributes a DTD declares for one element type and lets
 * the user view, edit and remove their values. It runs in one of two modes. In element mode,
 * setElement binds an HtmlElement, edits write straight into its attributes, and recordState keeps
 * copies from before and after each change. In values mode, chosen by the three-argument
 * constructor, edits go into a caller-supplied Hashtable. The table model, cell editors, renderers
 * and selection handler all read the shared fields elementDef, attributeNames, currentElement and
 * values, so these must be set before the table is refreshed. Input is checked by validateInput
 * against the declared attribute type, and the Remove and Cancel buttons are switched on and off
 * as selection and editing change.
 */
package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.util.FontNames;
import com.dallator.eop.editor.util.ImageLoader;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDDecl;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Element mode and values mode are told apart by whether currentElement is null, and most readers
 * below branch on that test first.
 */
public class AttributeEditor extends JPanel {

    /**
     * Supplies the core (DTD, protection, access and element lookup), the language strings and the
     * read-only flag.
     */
    private EditorSettings host;

    private DTD dtd;

    /**
     * Element being edited in element mode; it stays null in values mode, which makes every reader
     * fall back to values.
     */
    private HtmlElement currentElement;

    /**
     * Declaration of the shown element type; its attributes map gives each row's DTDAttribute by
     * name.
     */
    private DTDElement elementDef;

    /**
     * Row order of the table: row i shows attributeNames[i]. sortedAttributes is an Arrays.asList
     * view of this same array, so sorting that list reorders these rows in place.
     */
    private Object[] attributeNames;

    private AttributeTable table;

    private AttributeTableModel tableModel;

    private ImageIcon extraIcon;

    private JLabel typeLabel;

    private JLabel valueLabel;

    /**
     * Foreground for the labels of optional attributes; REQUIRED and FIXED declarations turn the
     * type label red instead.
     */
    private Color highlightColor = new Color(1, 95, 94);

    private ButtonPanel buttonPanel;

    private MessageDialog errorDialog;

    /**
     * Fixed-size list backed by attributeNames, used for sorting and for the indexOf lookups in
     * setValueAt.
     */
    private List sortedAttributes;

    private JScrollPane scrollPane;

    /**
     * Values-mode store keyed by attribute name; an entry is either a String or a Vector whose
     * first element is the value (td and th entries written here also carry Boolean.TRUE).
     */
    private Hashtable values;

    /**
     * Per element, a copy of its attributes taken before its first recorded change; later changes
     * keep that first copy.
     */
    private Hashtable savedValues;

    /**
     * Per element, a copy of its attributes taken after the latest change or removal, replaced on
     * every such call.
     */
    private Hashtable removedValues;

    /**
     * Per element, the path indices to the core's current cell range, recorded with each change
     * when a path is available.
     */
    private Hashtable savedLists;

    private String elementName;

    /**
     * ID value found when values mode starts; validateInput uses it so that re-entering the
     * element's own ID is not reported as a clash.
     */
    String idValue;

    /**
     * Builds the table inside a scroll pane, with a type label and a value label beneath it, and
     * places the Remove/Cancel panel at the bottom. No element is bound yet, so the model reports
     * zero rows until setElement or selectElementType sets elementDef.
     */
    public AttributeEditor(EditorSettings host) {
        if (host == null) {
            throw new IllegalArgumentException("parameter can't be null");
        }

        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        setLayout(new BorderLayout());

        table = new AttributeTable();
        table.setAutoCreateColumnsFromModel(true);

        this.host = host;
        tableModel = new AttributeTableModel();
        table.setModel(tableModel);

        scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                     JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setFocusable(true);

        JPanel current = new JPanel(new BorderLayout());
        current.add(scrollPane, BorderLayout.CENTER);
        current.setBorder(BorderFactory.createEtchedBorder());

        JPanel labelsPanel = new JPanel(new GridLayout(1, 2, 0, 3));
        typeLabel = new JLabel(" ");
        typeLabel.setBorder(new LoweredBevel());
        valueLabel = new JLabel(" ");
        valueLabel.setBorder(new LoweredBevel());
        labelsPanel.add(typeLabel);
        labelsPanel.add(valueLabel);
        labelsPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        current.add(labelsPanel, BorderLayout.SOUTH);

        // Every row comes from this DTD, so construction stops here when the core has none.
        dtd = (DTD) this.host.getCore().getDocumentObject();
        if (dtd == null) throw new IllegalArgumentException("FATAL ERROR DTD IS MISSING");

        extraIcon = new ImageIcon(ImageLoader.loadImageFromUrl(this, "com/dallator/eop/bean/icons/menu_extra.gif",
                                                               0, 0, host.getLastLocale()));

        add(current, BorderLayout.CENTER);
        buttonPanel = new ButtonPanel(BorderLayout.SOUTH);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Registers the listener on the child components too, so key events reach it whichever of them
     * has focus.
     */
    public void addKeyListener(KeyListener listener) {
        super.addKeyListener(listener);
        table.addKeyListener(listener);
        buttonPanel.addKeyListener(listener);
        scrollPane.addKeyListener(listener);
    }

    /**
     * Passing true enables both buttons whatever row is selected; passing false disables the table
     * and both buttons.
     */
    public void setEnabled(boolean force) {
        super.setEnabled(force);
        table.setEnabled(force);
        buttonPanel.setCancelEnabled(force);
        buttonPanel.setRemoveEnabled(force);

    }

    /**
     * Values mode. The button panel is rebuilt to sit on the east side with stacked buttons. Rows
     * come from the DTD declaration for elementName and are sorted by String natural order, which
     * matches the ascending flag the table starts with.
     */
    public AttributeEditor(EditorSettings host, Hashtable values, String elementName) {
        this(host);
        if (values == null || elementName == null) {
            throw new IllegalArgumentException("Parameter can't be null");
        }

        remove(buttonPanel);
        buttonPanel = new ButtonPanel(BorderLayout.EAST);
        add(buttonPanel, BorderLayout.EAST);

        this.elementDef = (DTDElement) dtd.elements.get(elementName);
        this.attributeNames = elementDef.attributes.keySet().toArray();

        sortedAttributes = Arrays.<Object>asList(attributeNames);
        Collections.sort(sortedAttributes);

        typeLabel.setText(" ");
        valueLabel.setText(" ");

        tableModel.fireTableDataChanged();
        this.elementName = elementName;
        this.values = values;

        // findIdValue reads values, elementName and elementDef, so it runs only after all three
        // are set.
        this.idValue = findIdValue();
    }

    /**
     * Takes the stored value of the first attribute found with declared type ID, reading the first
     * element when the entry is a Vector. For an anchor with no usable ID it falls back to the
     * stored name. An empty result becomes null: for example, an id of "" with no name yields
     * null.
     */
    private String findIdValue() {
        String result = null;
        for (Map.Entry e : (Set<Map.Entry>) elementDef.attributes.entrySet()) {
            if ("ID".equals(((DTDAttribute) e.getValue()).type)) {
                Object o = values.get(e.getKey());
                result = (o instanceof Vector) ? (String) ((Vector) o).firstElement() : (String) o;
                break;
            }
        }

        if ((null == result || 0 >= result.length()) && "a".equals(elementName)) {
            result = (String) (values.get("name"));
        }

        if (null != result && 0 >= result.length())
            result = null;

        return result;
    }

    public void setPanelSize(Dimension d) {
        setPreferredSize(d);
    }

    /**
     * Commits any value being typed, which runs setValueAt and therefore its validation.
     */
    public void stopEditing() {
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
    }

    public Hashtable getSavedValues() {
        return savedValues;
    }

    public Hashtable getRemovedValues() {
        return removedValues;
    }

    public Hashtable getSavedLists() {
        return savedLists;
    }

    /**
     * Does nothing for elements the core reports as protected. With change true it stores the
     * before-copy once per element plus the current cell range path; with change false it stores
     * the after-copy. setValueAt and the Remove action wrap each mutation with a true call before
     * it and a false call after it.
     */
    void recordState(HtmlElement current, boolean change) {
        if (host.getCore().isProtected((TreeNode2) current))
            return;

        if (change) {
            if (savedValues == null) savedValues = new Hashtable();
            if (savedValues.get(current) == null) {
                AttributeSet newAtts = new AttributeSet();
                AttributeSet.copyAttributes(newAtts, current.getAttributes());
                savedValues.put(current, newAtts);
            }

            if (savedLists == null) savedLists = new Hashtable();
            // A null path leaves any earlier entry for this element in place.
            ArrayList l = current.pathIndicesTo(host.getCore().getCurrentCellRange());
            if (l != null) savedLists.put(current, l);

        } else if (!change) {
            if (removedValues == null) removedValues = new Hashtable();
            AttributeSet oldAtts = new AttributeSet();
            AttributeSet.copyAttributes(oldAtts, current.getAttributes());
            removedValues.put(current, oldAtts);
        }
    }

    /**
     * Switches to element mode for the given element and rebuilds the rows from its tag's
     * declaration, keeping the current sort direction.
     */
    public void setElement(HtmlElement current) {
        if (current == null) {
            throw new IllegalArgumentException("Dom Element can't be null");
        }

        currentElement = current;
        this.idValue = null;

        // An edit still open belongs to the previous element, so it is discarded rather than
        // committed into the new one.
        if (table.getCellEditor() != null) {
            table.getCellEditor().cancelCellEditing();
        }

        elementDef = (DTDElement) dtd.elements.get(current.getTagName());
        attributeNames = elementDef.attributes.keySet().toArray();

        // Sorting the backed list reorders attributeNames itself, which is what the model reads
        // row by row.
        sortedAttributes = Arrays.<Object>asList(attributeNames);
        Collections.sort(sortedAttributes, new ColumnComparator(table.ascending));

        typeLabel.setText(" ");
        valueLabel.setText(" ");
        // When access is not restricted, the table's enabled state is left as it was.
        if (host.getCore().isAccessRestricted()) {
            if (null == current.getAccessRight(host.getCore().getAccessContext())) {
                table.setEnabled(false);
            } else {
                table.setEnabled(true);
            }
        }
        tableModel.fireTableDataChanged();
    }

    /**
     * Shows the attribute declarations of another element type without changing currentElement or
     * values; any open edit is discarded first.
     */
    public void selectElementType(String type) {
        if (type == null)
            throw new IllegalArgumentException("Dom Element can't be null");

        if (table.getCellEditor() != null) {
            table.getCellEditor().cancelCellEditing();
        }

        this.elementDef = (DTDElement) dtd.elements.get(type);
        this.attributeNames = elementDef.attributes.keySet().toArray();

        this.sortedAttributes = Arrays.<Object>asList(attributeNames);
        Collections.sort(sortedAttributes, new ColumnComparator(table.ascending));

        typeLabel.setText(" ");
        valueLabel.setText(" ");
        tableModel.fireTableDataChanged();
    }

    public void addTableListener(TableModelListener l) {
        tableModel.addTableModelListener(l);
    }

    /**
     * Rows are read by index into attributeNames, so the table follows whatever order the last
     * sort left in that array.
     */
    class AttributeTableModel extends AbstractTableModel {

        /**
         * Header texts come from the host's language strings and are fixed when the model is
         * created.
         */
        private String columnNames[] = {host.getLanguage().getString("ATTRIBS"),
                                        host.getLanguage().getString("VALUE")};

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return (elementDef != null && elementDef.attributes != null) ? elementDef.attributes.size() : 0;
        }

        /**
         * An absent value falls back to the default value when the declaration is FIXED, or to "-"
         * otherwise; it stays null when the type is an enumeration.
         */
        public Object getValueAt(int row, int col) {
            String att = (String) attributeNames[row];
            if (col == 0) return att;

            String value = null;

            // Element mode reads the element's attributes; values mode reads the map, taking the
            // first element of a Vector entry.
            if (currentElement != null) {
                value = currentElement.getAttributes().getProperty(attributeNames[row].toString());
            } else {
                Object o = values.get(attributeNames[row]);
                if (o instanceof String) {
                    value = (String) values.get(attributeNames[row]);
                } else if (o instanceof Vector) {
                    value = (String) ((Vector) values.get(attributeNames[row])).firstElement();
                }
            }

            // For example, a missing optional CDATA attribute shows "-", a missing FIXED one shows
            // its default value, and a missing enumeration stays null.
            if (value == null) {
                DTDAttribute temp = (DTDAttribute) elementDef.attributes.get(att);

                if (!(temp.type instanceof DTDEnumeration)) {
                    if (temp.decl.equals(DTDDecl.FIXED)) {
                        value = temp.defaultValue;
                    } else {
                        value = "-";
                    }
                }
            }
            return value;
        }

        /**
         * Only the name column shows a sort arrow, » while ascending and « while descending,
         * matching the flag the header listener toggles.
         */
        public String getColumnName(int col) {
            if (col == 1) return columnNames[col];
            return table.ascending ? columnNames[col] + " " + '»'
                                   : columnNames[col] + " " + '«';
        }

        /**
         * Names are never editable, and neither are attributes whose declaration is FIXED, read-only
         * elements, or any cell while host.isReadOnly() is true.
         */
        public boolean isCellEditable(int row, int col) {
            if (col == 0)
                return false;
            DTDAttribute attDef = (DTDAttribute) elementDef.attributes.get(attributeNames[row]);
            if (attDef.getDecl().equals(DTDDecl.FIXED)) return false;

            if (currentElement != null &&
                host.getCore().isProtected(currentElement)) {
                return false;
            }
            if (host.isReadOnly()) {
                return false;
            }

            return true;
        }

        /**
         * A null value only repaints the cell; the Remove action uses this after it has deleted
         * the value itself. Input that fails validateInput opens a warning dialog, and nothing is
         * stored.
         */
        public void setValueAt(Object value, int row, int col) {
            String att = (String) attributeNames[row];

            if (value == null) {
                fireTableCellUpdated(row, col);
                return;
            }

            if (!validateInput(value, row, col)) {
                errorDialog = new MessageDialog(host, host.getLanguage().getString("WRN_TTL"),
                                                host.getLanguage().getString("INVINPUT"));
                errorDialog.setVisible(true);
                return;
            }

            // Set when an anchor's partner attribute was also written, so the whole table is
            // refreshed below instead of one cell.
            int resortIndex = -1;
            if (currentElement != null) {
                // A copy is taken before the write and again after it, so savedValues keeps the
                // first state and removedValues the latest.
                recordState(currentElement, true);
                // On an anchor, id and name are kept equal: writing one also writes the other, but
                // only when the other is already present. For example, setting id to "top" on an
                // anchor whose name is "old" sets both to "top".
                if (currentElement.getTagName().equalsIgnoreCase("a")) {
                    if (att.equalsIgnoreCase("id") && null != currentElement.getAttributes().getProperty("name")) {
                        currentElement.getAttributes().setProperty("name", (String) value);
                        resortIndex = sortedAttributes.indexOf("name");
                    } else if (att.equalsIgnoreCase("name") && currentElement.getAttributes().getProperty("id") != null) {
                        currentElement.getAttributes().setProperty("id", (String) value);
                        resortIndex = sortedAttributes.indexOf("id");
                    }
                }

                currentElement.getAttributes().setProperty(att, (String) value);
                currentElement.setAttributesModified(true);
                host.getCore().setElementName(currentElement, (String) null);
                recordState(currentElement, false);
            } else {
                // Table cells are stored as a Vector of the value and Boolean.TRUE; other element
                // types store the plain String.
                if (elementName != null && (elementName.equals("td") || elementName.equals("th"))) {
                    Vector list = new Vector();
                    list.add((String) value);
                    list.add(Boolean.TRUE);
                    values.put(att, list);
                } else {
                    // The same id/name pairing as in element mode, applied to the map.
                    if (elementName.equalsIgnoreCase("a")) {
                        if (att.equalsIgnoreCase("id") && null != values.get("name")) {
                            values.put("name", (String) value);
                            resortIndex = sortedAttributes.indexOf("name");
                        } else if (att.equalsIgnoreCase("name") && values.get("id") != null) {
                            values.put("id", (String) value);
                            resortIndex = sortedAttributes.indexOf("id");
                        }
                    }
                    values.put(att, (String) value);
                }
            }
            fireTableCellUpdated(row, col);
            if (resortIndex != -1) {
                this.fireTableDataChanged();
            }

            // Once a value is committed it can be removed unless its declaration is REQUIRED or FIXED. Cancel has
            // nothing left to discard.
            DTDAttribute attDef = (DTDAttribute) elementDef.attributes.get(att);

            if (attDef.getDecl().equals(DTDDecl.REQUIRED) ||
                attDef.getDecl().equals(DTDDecl.FIXED)) {
                buttonPanel.setRemoveEnabled(false);
            } else {
                buttonPanel.setRemoveEnabled(true);
            }
            buttonPanel.setCancelEnabled(false);
        }

    }

    /**
     * Returns false when the text may not be stored for this row's attribute. ID values, and an
     * anchor's name, are first checked for uniqueness through the core's element lookup; the text
     * is then checked for syntax according to its declared type.
     */
    boolean validateInput(Object value, int row, int col) {
        DTDAttribute attDef = (DTDAttribute) elementDef.attributes.get(attributeNames[row]);
        Object type = attDef.type;

        boolean isId = type.toString().equalsIgnoreCase("ID");

        // IDs (and the name of an anchor) must not be used by another element
        if (isId ||
            ("name".equals(attributeNames[row]) && "a".equals(null == currentElement ? elementName : currentElement.getTagName()))) {
            HtmlElement test;
            // A found element counts as a clash unless it is the one being edited. In element mode
            // that means any other element. In values mode with no starting ID, any non-empty text
            // that is found clashes. With a starting ID, the text clashes only if it differs from
            // it ignoring case, so retyping "Top" over "top" is accepted.
            if (null != (test = host.getCore().findElementById(value.toString())) &&
                (null == currentElement
                 ? (null == idValue
                 ? (null != value && 0 < ((String) value).length())
                 : !idValue.equalsIgnoreCase(value.toString()))
                 : (currentElement != test))) {
                return false;
            }
            // Once the anchor has an id, its name is also held to ID syntax, since setValueAt
            // copies the name into the id.
            if (!isId) {
                isId = (null != (null == currentElement ? values.get("id") : currentElement.getAttributes().getProperty("id")));
            }
        }

        // ID-like values need a syntactically valid name, whatever other type name the declaration
        // carries.
        if (isId) {
            return isIdRef(value.toString());
        }

        if (type.toString().equalsIgnoreCase("CDATA")) { // this is always valid
            return true;
        } else if (type instanceof DTDEnumeration) { // never try to validate this
            return true;
        } else if (type.toString().equalsIgnoreCase("NMTOKEN")) {
            return isNmToken(value.toString());
        } else if (type.toString().equalsIgnoreCase("NMTOKENS")) {
            // Each space-separated token must be a name token; empty text has no tokens and
            // passes.
            StringTokenizer tokens = new StringTokenizer(value.toString(), " ");
            while (tokens.hasMoreElements()) {
                if (!isNmToken(tokens.nextToken()))
                    return false;
            }
        } else if (type.toString().equalsIgnoreCase("IDREF")) { // same syntax check as for ID
            return isIdRef(value.toString());
        } else if (type.toString().equalsIgnoreCase("IDREFS")) {
            // Each space-separated token must be a valid name; as above, empty text passes.
            StringTokenizer tokens = new StringTokenizer(value.toString(), " ");
            while (tokens.hasMoreElements()) {
                if (!isIdRef(tokens.nextToken()))
                    return false;
            }
        }
        return true;
    }

    /**
     * Rejects null, empty text or any text with a space, then requires every character to pass
     * FontNames.isNameChar.
     */
    private boolean isNmToken(String s) {
        if (s == null || s.length() == 0 || s.indexOf(" ") != -1)
            return false;

        int len = s.length();
        for (int i = 0; i < len; i++) {
            if (!FontNames.isNameChar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects null, empty text or any text with a space, then leaves the decision to
     * FontNames.isName on the whole string.
     */
    private boolean isIdRef(String s) {
        if (s == null || s.length() == 0 || s.indexOf(" ") != -1)
            return false;

        char c = s.charAt(0);
        if (FontNames.isName(s))
            return true;

        return false;
    }


    /**
     * Anchor id and name count as locked because setValueAt ties them together. The type comes
     * from elementName when it is set and otherwise from currentElement, so one of them must be
     * non-null.
     */
    boolean isLockedAttribute(String name) {
        String elType = (elementName != null) ? elementName : currentElement.getTagName();
        if (!elType.equals("a")) return false;

        if (name.equalsIgnoreCase("name") ||
            name.equalsIgnoreCase("id"))
            return true;

        return false;
    }


    /**
     * Holds Remove and Cancel, both disabled at first; the cell editor, selection handler and
     * model turn them on and off. SOUTH lays them out in a centered row, and any other alignment
     * stacks them vertically.
     */
    class ButtonPanel extends JPanel implements ActionListener {
        JButton cancelButton;

        JButton removeButton;

        public ButtonPanel(String alignment) {
            JPanel panel = new JPanel();
            setLayout(new BorderLayout());

            removeButton = new JButton(host.getLanguage().getString("BTN_REMOVE"));
            removeButton.setActionCommand("remove");
            removeButton.addActionListener(this);

            cancelButton = new JButton(host.getLanguage().getString("BTN_CANCEL"));
            cancelButton.setActionCommand("cancel");
            cancelButton.addActionListener(this);

            add(panel, BorderLayout.CENTER);
            cancelButton.setEnabled(false);
            removeButton.setEnabled(false);

            if (alignment.equals(BorderLayout.SOUTH)) {
                setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
                panel.setBorder(BorderFactory.createEtchedBorder());

                panel.add(removeButton);
                panel.add(cancelButton);
                panel.setLayout(new FlowLayout(FlowLayout.CENTER));
            } else {
                setBorder(BorderFactory.createEtchedBorder());

                panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                BoxLayout borderLayout = new BoxLayout(panel, BoxLayout.Y_AXIS);

                // In the stacked layout both buttons get the wider of the two preferred widths and
                // Remove's height, so they line up as a column of equal buttons.
                int width = removeButton.getPreferredSize().width;

                if (width < cancelButton.getPreferredSize().width)
                    width = cancelButton.getPreferredSize().width;

                int height = removeButton.getPreferredSize().height;

                Dimension size = new Dimension(width, height);

                removeButton.setMaximumSize(size);
                removeButton.setPreferredSize(size);
                removeButton.setMinimumSize(size);

                cancelButton.setMaximumSize(size);
                cancelButton.setPreferredSize(size);
                cancelButton.setMinimumSize(size);

                panel.setLayout(borderLayout);
                panel.add(removeButton);
                panel.add(Box.createRigidArea(new Dimension(0, 5)));
                panel.add(cancelButton);
            }
        }


        /**
         * Acts on the selected cell and returns at once when no row or column is selected.
         */
        public void actionPerformed(ActionEvent e) {
            String action = e.getActionCommand();
            int selRow = table.getSelectedRow();
            int selCol = table.getSelectedColumn();
            if (selRow == -1 || selCol == -1) return;
            String attrname = (String) attributeNames[selRow];

            if (action.equalsIgnoreCase("remove")) {
                // In element mode the attribute is removed only if present, between two
                // recordState calls. If there is no element, or the element lacks the attribute,
                // the values map entry is removed instead when one exists.
                if (currentElement != null && currentElement.getAttributes().getProperty(attrname) != null) {
                    recordState(currentElement, true);
                    currentElement.getAttributes().remove(attrname);
                    recordState(currentElement, false);

                    // For style, the core is told the style value read after the removal; other
                    // attributes pass null.
                    if (attrname.equalsIgnoreCase("style")) {
                        String val = currentElement.getAttributes().getProperty("style");
                        host.getCore().setElementName(currentElement, val);
                    } else {
                        host.getCore().setElementName(currentElement, (String) null);
                    }
                } else {
                    if (!(values == null || values.get(attrname) == null)) {
                        values.remove(attrname);
                    }
                }

                // The null value makes setValueAt only repaint the cell, so the removal is neither
                // validated nor undone.
                tableModel.setValueAt(null, selRow, selCol);
                tableModel.fireTableCellUpdated(selRow, selCol);

                // The open editor is cancelled and then removed, so the cell shows the stored
                // state instead of the typed text.
                table.getCellEditor(selRow, selCol).cancelCellEditing();
                table.getCellEditor(selRow, selCol).stopCellEditing();
                table.removeEditor();

                cancelButton.setEnabled(false);
                removeButton.setEnabled(false);
            } else if (action.equalsIgnoreCase("cancel")) {
                tableModel.fireTableCellUpdated(selRow, selCol);

                table.getCellEditor(selRow, selCol).cancelCellEditing();
                table.getCellEditor(selRow, selCol).stopCellEditing();
                table.removeEditor();
                cancelButton.setEnabled(false);

                // Remove is offered again only when the attribute still has a stored value.
                String str = null;
                if (currentElement != null) {
                    str = currentElement.getAttributes().getProperty(attributeNames[selRow].toString());
                } else {
                    Object o = values.get(attributeNames[selRow]);
                    if (o instanceof String) {
                        str = (String) o;
                    } else if (o instanceof Vector) {
                        str = (String) ((Vector) o).firstElement();
                    }
                }

                if (str != null) {
                    removeButton.setEnabled(true);
                } else {
                    removeButton.setEnabled(false);
                }
            }
        }


        void setRemoveEnabled(boolean force) {
            removeButton.setEnabled(force);
        }

        void setCancelEnabled(boolean force) {
            cancelButton.setEnabled(force);
        }

        /**
         * Forwards to both buttons so key events are seen whichever of them has focus.
         */
        public void addKeyListener(KeyListener l) {
            super.addKeyListener(l);
            removeButton.addKeyListener(l);
            cancelButton.addKeyListener(l);
        }
    }

    /**
     * Updates the labels and the Remove button for the selected row; events with
     * getValueIsAdjusting() true are skipped. Remove is disabled for REQUIRED or FIXED declarations, for
     * locked anchor attributes in element mode, and for attributes with no stored value.
     */
    class SelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) return;

            ListSelectionModel lsm = (ListSelectionModel) e.getSource();

            int firstIndex = lsm.getMinSelectionIndex();

            // An empty selection gives -1 and is ignored, as is an empty attribute list.
            if (firstIndex < 0 || firstIndex > attributeNames.length || attributeNames.length == 0) return;
            else {
                buttonPanel.setCancelEnabled(false);
                String name = (String) attributeNames[firstIndex];
                DTDAttribute at = (DTDAttribute) elementDef.attributes.get(name);

                // name of the attribute declaration
                String typeText = at.getDecl().name;

                if (at.getDecl().equals(DTDDecl.REQUIRED)
                    || at.getDecl().equals(DTDDecl.FIXED)) {
                    buttonPanel.setRemoveEnabled(false);
                    typeLabel.setForeground(Color.red);
                } else {
                    // Only the Remove state changes in this branch, so the type label keeps its
                    // previous color for a locked anchor attribute.
                    if (isLockedAttribute(name) && currentElement != null) {
                        buttonPanel.setRemoveEnabled(false);
                    } else {
                        typeLabel.setForeground(highlightColor);

                        String str = null;
                        if (currentElement != null) {
                            str = currentElement.getAttributes().getProperty(attributeNames[firstIndex].toString());
                        } else {
                            Object o = values.get(attributeNames[firstIndex]);
                            if (o instanceof String) {
                                str = (String) o;
                            } else if (o instanceof Vector) {
                                str = (String) ((Vector) o).firstElement();
                            }
                        }
                        if (str == null) {
                            buttonPanel.setRemoveEnabled(false);
                        } else {
                            buttonPanel.setRemoveEnabled(true);
                        }
                    }
                }

                typeLabel.setText(" " + typeText);

                // attribute type, enumerations are shown as ENUMERATION
                String valText = "";
                Object o = at.getType();
                if (o instanceof DTDEnumeration)
                    valText = "ENUMERATION";
                else
                    valText = o.toString();

                valueLabel.setForeground(highlightColor);
                valueLabel.setText(" " + valText);
            }
        }
    }

    /**
     * Single-selection table whose renderer and editor are chosen per cell from the attribute's
     * declaration. ascending holds the name sort direction shared with the header listener and the
     * model.
     */
    class AttributeTable extends JTable {
        public boolean ascending = true;

        public AttributeTable() {
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            ListSelectionModel rowSM = this.getSelectionModel();
            rowSM.addListSelectionListener(new SelectionHandler());

            JTableHeader header = this.getTableHeader();
            header.addMouseListener(new HeaderSortListener());
            header.setReorderingAllowed(false);
        }


        /**
         * This form sets only the selection mode; it adds neither the selection handler nor the
         * header sort listener.
         */
        public AttributeTable(TableModel model) {
            super(model);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }


        /**
         * A new renderer for each cell carries its own row and column, so per-cell colors and
         * icons never carry over to other cells.
         */
        public TableCellRenderer getCellRenderer(int row, int col) {
            return new ValueRenderer(row, col);
        }

        public TableCellEditor getCellEditor(int row, int col) {
            String attrname = (String) attributeNames[row];

            DTDAttribute attrDef = (DTDAttribute) elementDef.attributes.get(attrname);
            // Attributes whose type is an enumeration are edited with a combo box holding its items.
            if (attrDef.getType() instanceof DTDEnumeration) {
                return new DefaultCellEditor(new JComboBox(((DTDEnumeration) attrDef.type).getItems()));
            }

            // The text field starts with the stored value, not the placeholder "-" or the FIXED
            // default that getValueAt may return.
            String str = null;
            if (currentElement != null) {
                str = currentElement.getAttributes().getProperty(attrname);
            } else {
                Object val = values.get(attrname);
                if (val instanceof String) {
                    str = (String) val;
                } else if (val instanceof Vector) {
                    str = (String) ((Vector) val).firstElement();
                }
            }

            return new DefaultCellEditor(new JTextField(str)) {
                // Re-reads the stored value each time editing starts, trying the element first and
                // then the values map, so the editor opens on the current value. Returns null when
                // the cell is not selected; otherwise it enables Cancel.
                public Component getTableCellEditorComponent(JTable table,
                                                             Object value,
                                                             boolean isSelected,
                                                             int row, int col) {
                    String attrname = (String) attributeNames[row];

                    String str = null;

                    if (currentElement != null && currentElement.getAttributes().getProperty(attrname) != null) {
                        str = currentElement.getAttributes().getProperty(attrname);
                    } else if (values != null && values.get(attrname) != null) {
                        Object o = values.get(attrname);
                        if (o instanceof String) {
                            str = (String) o;
                        } else if (o instanceof Vector) {
                            str = (String) ((Vector) o).firstElement();
                        }
                    }
                    super.getTableCellEditorComponent(table, str, isSelected, row, col);
                    if (!isSelected) return null;

                    buttonPanel.setCancelEnabled(true);
                    return this.editorComponent;
                }
            };
        }
    }

    /**
     * Clicks on the name column header flip the sort direction and re-sort; clicks on the value
     * column are ignored.
     */
    class HeaderSortListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            TableColumnModel columnModel = table.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int column = table.convertColumnIndexToModel(viewColumn);

            if (column != 0) return;

            table.ascending = !table.ascending;
            // Sorting the backed list reorders attributeNames, and the event makes the table
            // reread every row in the new order.
            Collections.sort(sortedAttributes, new ColumnComparator(table.ascending));
            table.tableChanged(new TableModelEvent(tableModel));
            // change column label and repaint table
            TableColumn tblColumn = columnModel.getColumn(0);
            // getColumnName now yields the arrow for the new direction, so the header value is
            // replaced and repainted.
            tblColumn.setHeaderValue(table.getColumnName(0));
            table.getTableHeader().repaint();
            table.repaint();
        }
    }

    /**
     * Orders attribute names with case-sensitive String.compareTo, negated when descending. For
     * example, "align" sorts before "class" when ascending and after it when descending.
     */
    class ColumnComparator implements Comparator {
        boolean ascending = true;

        public ColumnComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compare(Object o1, Object o2) {
            String s1 = (String) o1;
            String s2 = (String) o2;

            int result = s1.compareTo(s2);
            return ascending ? result : -result;
        }
    }


    class ValueRenderer extends DefaultTableCellRenderer {
        private int row;

        private int col;

        public ValueRenderer(int row, int col) {
            this.row = row;
            this.col = col;
            setHorizontalTextPosition(LEFT);
        }

        /**
         * Names are left-aligned and values centered.
         */
        public int getHorizontalAlignment() {
            if (col == 0) return LEFT;
            return CENTER;
        }

        /**
         * Looks up the stored value only to decide how to draw the cell; otherwise the text shown
         * comes from the model value passed in.
         */
        protected void setValue(Object value) {
            String name = (String) attributeNames[row];
            DTDAttribute attrDef = (DTDAttribute) elementDef.attributes.get(name);
            String text1 = " ";

            // In element mode a missing attribute gives null here, and the cell is drawn gray with
            // "-" in the value column. In values mode a missing entry leaves text1 as " ", so the
            // model's text is drawn as given.
            if (currentElement != null) {
                text1 = currentElement.getAttributes().getProperty(name);
            } else {
                Object val = values.get(name);
                if (val instanceof String) {
                    text1 = (String) values.get(name);
                } else if (val instanceof Vector) {
                    text1 = (String) ((Vector) values.get(name)).firstElement();
                }
            }
            // In the value column, attributes whose declaration is FIXED always show the default value, whatever is stored.
            if (col >= 1 && attrDef.decl.equals(DTDDecl.FIXED)) {
                setText(attrDef.defaultValue);
            } else {
                if (text1 == null) {
                    setForeground(Color.gray);
                    if (col >= 1) {
                        setText("-");
                    } else {
                        setText((String) value);
                    }
                } else {
                    setText((String) value);
                }
            }

            // Enumeration values carry the extra icon, marking the cells that are edited with a
            // combo box.
            if (col >= 1 && (attrDef.type instanceof DTDEnumeration)) {
                setIcon(extraIcon);
            }
        }
    }

    /**
     * Lowered bevel used around the type and value labels.
     */
    class LoweredBevel extends BevelBorder {
        public LoweredBevel() {
            super(BevelBorder.LOWERED);
        }

        /**
         * Paints the border for the lowered bevel type.
         */
        protected void paintLoweredBevel(Component c, Graphics g, int x, int y,
                                         int width, int height) {
            // Draws a single line on each side: the inner shadow along the top and left edges, and
            // the inner highlight inset two pixels along the bottom and right.
            Color oldColor = g.getColor();
            int h = height;
            int w = width;

            g.translate(x, y);
            g.setColor(getShadowInnerColor(c));
            g.drawLine(0, 0, 0, h - 1);
            g.drawLine(1, 0, w - 1, 0);

            g.setColor(getHighlightInnerColor(c));
            g.drawLine(2, h - 2, w - 2, h - 2);
            g.drawLine(w - 2, 2, w - 2, h - 3);

            // Undoes the translate and restores the color, so later painting with g is unaffected.
            g.translate(-x, -y);
            g.setColor(oldColor);
        }
    }
}
