/*
 * Shows and edits the DTD-declared attributes of one HTML element in a two-column Swing table. It
 * works either on a live document element or, when none is set, on a hashtable of values keyed by
 * attribute name. Every inner class reaches back into the panel's shared state: the sorted
 * attribute-name array, the element declaration, the current element and the value hashtable.
 * setElement, setElementName or the hashtable constructor must load a declaration before rows can
 * be shown. Edits go through the model's setValueAt, which validates against the declared type
 * and, for a live element, snapshots attributes before and after each change and asks the store to
 * update it.
 */
package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.document.AttributeList;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.StringUtil;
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
import javax.swing.ScrollPaneConstants;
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
 * Holds the state shared by all inner classes. Rows are meaningful only after a declaration has
 * been loaded, because the model, renderer and editor all read attributeNames by row index.
 */
public class AttributePanel extends JPanel {

    private EditorSettings settings;

    private DTD dtd;
    /**
     * The element being edited. When it is null, every lookup goes to defaultValues instead.
     */
    Element2 currentElement;

    /**
     * Declaration of the element being shown. Its attribute map supplies the names, types,
     * defaults and the row count.
     */
    private DTDElement elementDecl;

    /**
     * Declared attribute names, indexed by table row. sortedNames is a list view of this same
     * array, so sorting that list reorders this array in place and the rows follow the sort order.
     */
    Object[] attributeNames;

    private AttributeTable table;

    private AttributeTableModel tableModel;

    private ImageIcon errorIcon;

    private JLabel topValueLabel;

    private JLabel bottomValueLabel;

    /**
     * Foreground for the status labels when the attribute is optional; required and fixed kinds
     * switch the top label to red.
     */
    private Color highlightColor = new Color(1, 95, 94);

    ButtonPanel buttonPanel;

    private ErrorDialog messageDialog;

    /**
     * List view over attributeNames, used for sorting and, in setValueAt, for finding the row of a
     * paired attribute by name.
     */
    private List sortedNames;

    private JScrollPane scrollPane;
    /**
     * Values used when no element is set. Each entry is either a String or a Vector whose first
     * element is the value string; the td and th path of setValueAt writes the Vector form.
     */
    Hashtable defaultValues;

    /**
     * Attribute copies taken before the first edit of each element, keyed by element; only the
     * first copy per element is kept.
     */
    private Hashtable elementCopies;

    /**
     * Attribute copies taken after the latest edit of each element, keyed by element and replaced
     * on every edit.
     */
    private Hashtable removedCopies;

    /**
     * Child node lists captured before each edit, keyed by element and overwritten each time.
     */
    private Hashtable changedNames;

    /**
     * Tag name for hashtable mode. When it is set, isNameAttribute uses it in preference to the
     * current element's tag.
     */
    private String elementName;
    /**
     * 編集開始時の ID 属性値を保持する。無い場合は <code>null</code>。
     */
    String idValue;

    /**
     * Constructs a panel housing an AttributeTable as well as a ButtonPanel.
     *
     * @param settings The <code>EditorSettings</code> object.
     */
    public AttributePanel(EditorSettings settings) {
        // Settings are required because the DTD, the icon base and all language strings come from
        // them.
        if (settings == null) {
            throw new IllegalArgumentException("parameter can't be null");
        }
        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        setLayout(new BorderLayout());
        // The table is built before the model and the model is attached afterwards. The table's
        // constructor only registers listeners, which read panel fields later when events arrive.
        table = new AttributeTable(this);
        table.setAutoCreateColumnsFromModel(true);
        this.settings = settings;
        tableModel = new AttributeTableModel(this);
        table.setModel(tableModel);
        scrollPane = new JScrollPane(table,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setFocusable(true);

        // Wraps the scroll pane with a strip of two bevelled labels below it. The left label shows
        // the selected attribute's declaration kind and the right one its type; both are set by
        // SelectionListener.
        JPanel cornerPanel = new JPanel(new BorderLayout());
        cornerPanel.add(scrollPane, BorderLayout.CENTER);
        cornerPanel.setBorder(BorderFactory.createEtchedBorder());

        JPanel cornerSouthPanel = new JPanel(new GridLayout(1, 2, 0, 3));
        this.topValueLabel = new JLabel(" ");
        this.topValueLabel.setBorder(new LoweredBevelBorder(this));
        bottomValueLabel = new JLabel(" ");
        this.bottomValueLabel.setBorder(new LoweredBevelBorder(this));
        cornerSouthPanel.add(this.topValueLabel);
        cornerSouthPanel.add(this.bottomValueLabel);
        cornerSouthPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        cornerPanel.add(cornerSouthPanel, BorderLayout.SOUTH);

        // The DTD is mandatory: without it no element declaration can be looked up and the table
        // could never list rows.
        dtd = (DTD) this.settings.getStore().getDtd();
        if (dtd == null) {
            throw new IllegalArgumentException("FATAL ERROR DTD IS MISSING");
        }
        this.errorIcon = new ImageIcon(ImageLoader.loadImage(this,
                "com/dallator/eop/bean/icons/menu_extra.gif", 0, 0,
                settings.getResourceBase()));

        add(cornerPanel, BorderLayout.CENTER);
        // The buttons default to a horizontal row under the table; the hashtable constructor swaps
        // this for a vertical column on the east side.
        buttonPanel = new ButtonPanel(this, "South");
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Forwards the listener to the table, the buttons and the scroll pane as well, so key events
     * reach it whichever child holds focus.
     */
    public void addKeyListener(KeyListener listener) {
        super.addKeyListener(listener);
        table.addKeyListener(listener);
        buttonPanel.addKeyListener(listener);
        scrollPane.addKeyListener(listener);
    }

    /**
     * Constructs a panel whose attribute values are kept in the given table
     * instead of a document element.
     *
     * @param settings The <code>EditorSettings</code> object.
     * @param defaultValues The attribute/value pairs to edit.
     * @param inputTag The element tag name.
     */
    public AttributePanel(EditorSettings settings, Hashtable defaultValues,
            String inputTag) {
        this(settings);
        if (defaultValues == null || inputTag == null) {
            throw new IllegalArgumentException("Parameter can't be null");
        }
        // Replaces the south button row built by the other constructor with a vertically stacked
        // one on the east.
        remove(buttonPanel);
        buttonPanel = new ButtonPanel(this, "East");
        add(buttonPanel, BorderLayout.EAST);

        // Precondition: inputTag must be declared in the DTD, or this lookup yields null and
        // reading its attributes fails.
        this.elementDecl = (DTDElement) this.dtd.elements.get(inputTag);
        this.attributeNames = this.elementDecl.attributes.keySet().toArray();
        // Arrays.asList is backed by attributeNames, so sorting it sorts the array itself. This
        // path always sorts ascending in natural String order.
        this.sortedNames = Arrays.asList(attributeNames);
        Collections.sort(sortedNames);

        this.topValueLabel.setText(" ");
        this.bottomValueLabel.setText(" ");

        this.tableModel.fireTableDataChanged();
        this.elementName = inputTag;
        this.defaultValues = defaultValues;
        // Captures the ID at the start of editing. validateValue then accepts re-entering that
        // same ID while rejecting one that already belongs to another element.
        idValue = findIdValue();
    }

    /**
     * Returns the value of the first attribute found with declared type ID, read from
     * defaultValues; a Vector entry contributes its first element. For an a element with no ID
     * value it falls back to the name entry, and an empty result becomes null. Example: on tag a
     * with defaultValues {id: "", name: "top"}, the ID lookup gives "", so the fallback returns
     * "top".
     */
    private String findIdValue() {
        String idValue = null;
        for (Map.Entry e : (Set<Map.Entry>) elementDecl.attributes.entrySet()) {
            if ("ID".equals(((DTDAttribute)e.getValue()).type)) {
                Object o = defaultValues.get(e.getKey());
                idValue = (o instanceof Vector) ? (String)((Vector)o).firstElement() : (String)o;
                break;
            }
        }
        if ((null == idValue || 0 >= idValue.length())
                && "a".equals(elementName)) {
            idValue = (String)defaultValues.get("name");
        }
        if (null != idValue && 0 >= idValue.length()) {
            idValue = null;
        }
        return idValue;
    }

    /**
     * Only sets the preferred size; whether it is honoured depends on the parent's layout manager.
     */
    public void setPanelSize(Dimension newSize) {
        setPreferredSize(newSize);
    }

    /**
     * Commits a pending cell edit. With Swing's DefaultCellEditor this makes the table pass the
     * editor's value to the model's setValueAt, so validation and store updates run.
     */
    public void stopEditing() {
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * These three tables are created lazily, so the getters return null until the first recorded
     * edit.
     */
    public Hashtable getElementCopies() {
        return elementCopies;
    }

    public Hashtable getRemovedCopies() {
        return removedCopies;
    }

    public Hashtable getChangedNames() {
        return changedNames;
    }

    /**
     * Records attribute state around an edit, but only when the store's validator does not accept
     * the element. A pre-edit call keeps the first attribute copy per element and refreshes its
     * child list; a post-edit call replaces the element's copy in removedCopies. Callers invoke it
     * with true before mutating and false afterwards.
     */
    void updateElementSnapshot(Element2 element, boolean isPreEdit) {
        if (settings.getStore().getValidator().accepts((Node2) element)) {
            return;
        }

        if (isPreEdit) {
            if (elementCopies == null) {
                elementCopies = new Hashtable();
            }
            // Only the first copy is kept, so repeated edits still refer back to the attributes as
            // they were before any change.
            if (elementCopies.get(element) == null) {
                AttributeList copy = new AttributeList();
                AttributeList.copyAttributes(copy, element.getAttributes());
                elementCopies.put(element, copy);
            }

            if (changedNames == null) {
                changedNames = new Hashtable();
            }
            ArrayList childNames = element
                    .getChildNodes(settings.getStore().getVersion());
            if (childNames != null) {
                changedNames.put(element, childNames);
            }

        } else if (!isPreEdit) {
            if (removedCopies == null) {
                removedCopies = new Hashtable();
            }
            AttributeList copy = new AttributeList();
            AttributeList.copyAttributes(copy, element.getAttributes());
            removedCopies.put(element, copy);
        }
    }

    /**
     * Shows the attributes of the given element in the table.
     *
     * @param element The element whose attributes are edited.
     */
    public void setElement(Element2 element) {
        if (element == null) {
            throw new IllegalArgumentException("Dom Element can't be null");
        }
        currentElement = element;
        // Switching elements clears idValue, so the ID rules in validateValue compare against the
        // element itself rather than a stale starting value.
        idValue = null;
        // Any open editor is cancelled rather than stopped, so text typed for the previous element
        // is discarded instead of being written to the new one.
        if (table.getCellEditor() != null) {
            table.getCellEditor().cancelCellEditing();
        }

        this.elementDecl = (DTDElement) dtd.elements.get(element.getTagName());
        this.attributeNames = elementDecl.attributes.keySet().toArray();
        sortedNames = Arrays.asList(attributeNames);
        // Sorts in the table's current direction, so an order chosen from the header survives
        // switching elements; the sort also reorders attributeNames.
        Collections.sort(sortedNames, new SortComparator(table.sortAscending));

        this.topValueLabel.setText(" ");
        this.bottomValueLabel.setText(" ");
        // In text mode the table is disabled when the element has no matching node for the store's
        // version. Outside text mode the enabled state is left as it was.
        if (this.settings.getStore().isTextMode()) {
            if (null == element.findNode(settings.getStore().getVersion())) {
                table.setEnabled(false);
            } else {
                table.setEnabled(true);
            }
        }

        // Makes the table reread the row count and every cell from the new declaration.
        this.tableModel.fireTableDataChanged();
    }

    /**
     * Loads a declaration by tag name without touching currentElement, so values still come from
     * the current element if one is set, and otherwise from defaultValues.
     */
    public void setElementName(String elementName) {
        if (elementName == null) {
            throw new IllegalArgumentException("Dom Element can't be null");
        }

        if (this.table.getCellEditor() != null) {
            this.table.getCellEditor().cancelCellEditing();
        }
        this.elementName = elementName;
        this.elementDecl = (DTDElement) this.dtd.elements.get(elementName);
        this.attributeNames = this.elementDecl.attributes.keySet().toArray();
        this.sortedNames = Arrays.asList(this.attributeNames);
        Collections.sort(this.sortedNames, new SortComparator(this.table.sortAscending));

        this.topValueLabel.setText(" ");
        this.bottomValueLabel.setText(" ");

        this.tableModel.fireTableDataChanged();
    }

    public void addModelListener(TableModelListener listener) {
        this.tableModel.addTableModelListener(listener);
    }

    /**
     * @param newValue The new input value.
     * @param row The selected attribute table row.
     * @param col The selected attribute table column.
     */
    boolean validateValue(Object newValue, int row, int col) {
        // Returns whether newValue fits the declared type of the attribute in that row. Types are
        // compared by their string form, except enumerations, which are matched by class.
        Object valueType = ((DTDAttribute) this.elementDecl.attributes
                .get(this.attributeNames[row])).type;
        boolean isId = valueType.toString().equalsIgnoreCase("ID");
        // The ID uniqueness check also covers the name attribute of an a element, because
        // setValueAt keeps that attribute in step with id.
        if (isId || "name".equals(this.attributeNames[row])
                && "a".equals(null == currentElement ? elementName
                        : currentElement.getTagName())) {
            // 異なるIDを新しい値に変更できないようにする。
            // 同じ値に設定した場合は操作を拒否しない。
            Element2 elm = settings.getStore().findElement(newValue.toString());
            // Rejects a value that some element already uses. With a live element, only a
            // different element holding it counts. Without one, re-entering the starting idValue
            // (ignoring case) is allowed, and with no starting ID any non-empty match is refused.
            // Example: idValue "top" with an owner of "TOP" found passes; "nav" with an owner
            // fails.
            if (null != elm
                    && (null == currentElement ? (null == idValue ? (null != newValue && 0 < ((String)newValue)
                            .length())
                            : !idValue.equalsIgnoreCase(newValue.toString()))
                            : currentElement != elm)) {
                return false;
            }
            // A name value on an a element is held to ID syntax only when the element or hashtable
            // also has an id; otherwise it falls through to its declared type.
            if (!isId) {
                Object idAttr = null == currentElement ? defaultValues
                        .get("id") : currentElement.getAttributes().getValue(
                        "id");
                isId = null != idAttr;
            }
        }
        if (isId) {
            return isValidId(newValue.toString());
        } else if (valueType.toString().equalsIgnoreCase("CDATA")
                || (valueType instanceof DTDEnumeration)) {
            return true;
        } else if (valueType.toString().equalsIgnoreCase("NMTOKEN")) {
            return isValidNmtokens(newValue.toString());
        } else if (valueType.toString().equalsIgnoreCase("NMTOKENS")) {
            // Each space-separated token must be a valid name token. An empty or all-space value
            // yields no tokens and is accepted.
            StringTokenizer tokenizer = new StringTokenizer(newValue.toString(),
                    " ");
            while (tokenizer.hasMoreElements()) {
                if (!isValidNmtokens(tokenizer.nextToken())) {
                    return false;
                }
            }
        } else if (valueType.toString().equalsIgnoreCase("IDREF")) {
            return isValidId(newValue.toString());
        } else if (valueType.toString().equalsIgnoreCase("IDREFS")) {
            // IDREF and IDREFS values only need ID syntax; they are not checked against existing
            // elements.
            StringTokenizer tokenizer = new StringTokenizer(newValue.toString(),
                    " ");
            while (tokenizer.hasMoreElements()) {
                if (!isValidId(tokenizer.nextToken())) {
                    return false;
                }
            }
        }
        // CDATA, enumerations, unrecognised types and lists whose tokens all passed end here as
        // valid.
        return true;
    }

    /**
     * A token must be non-empty, contain no space and consist only of characters that
     * StringUtil.isNameChar accepts.
     */
    private boolean isValidNmtokens(String string) {
        if (string == null || string.length() == 0 || string.indexOf(" ") != -1) {
            return false;
        }
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (!StringUtil.isNameChar(chars[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same empty and space checks, then leaves the name syntax to
     * StringUtil.isXmlName.
     */
    private boolean isValidId(String string) {
        if (string == null || string.length() == 0 || string.indexOf(" ") != -1) {
            return false;
        }
        char firstChar = string.charAt(0);
        if (StringUtil.isXmlName(string)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for the name attribute (any case) of an a element. elementName takes precedence
     * over the current element's tag when both exist.
     */
    boolean isNameAttribute(String attName) {
        String tag = elementName != null ? elementName : currentElement
                .getTagName();
        if (tag.equals("a") && attName.equalsIgnoreCase("name")) {
            return true;
        }
        return false;
    }

    /**
     * Toggles the attribute-name sort when the header of the names column is clicked.
     */
    static class HeaderSortListener extends MouseAdapter {
        private final AttributePanel outer;

        HeaderSortListener(AttributePanel panel) {
            super();
            this.outer = panel;
        }

        public void mouseClicked(MouseEvent e) {
            TableColumnModel colModel = this.outer.table.getColumnModel();
            int columnModelIndex = colModel
                    .getColumnIndexAtX(e.getX());
            // Converts the view column under the pointer to a model column, so the check targets
            // the names column wherever it is displayed.
            int modelIndex = this.outer.table.convertColumnIndexToModel(columnModelIndex);
            if (modelIndex == 0 && this.outer.sortedNames != null) {
                this.outer.table.sortAscending = !this.outer.table.sortAscending;
                // Re-sorting sortedNames reorders attributeNames in place, so each row index now
                // maps to a different attribute; the table event below makes every cell reread.
                Collections.sort(this.outer.sortedNames, this.outer.new SortComparator(
                        this.outer.table.sortAscending));
                this.outer.table
                        .tableChanged(new TableModelEvent(this.outer.tableModel));
                // The header text carries the direction mark from getColumnName, so it is reset
                // after the flip.
                colModel.getColumn(0)
                        .setHeaderValue(this.outer.table.getColumnName(0));
                this.outer.table.getTableHeader().repaint();
                this.outer.table.repaint();
            }
        }
    }

    /**
     * Orders names by case-sensitive String.compareTo, so uppercase names come before lowercase
     * ones; descending order negates the result.
     */
    class SortComparator implements Comparator {
        boolean ascending = true;

        public SortComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compare(Object a, Object b) {
            String aString = (String) a;
            String bString = (String) b;
            return this.ascending ? aString.compareTo(bString) : -aString
                    .compareTo(bString);
        }
    }

    /**
     * Manages the selection of table rows.
     */
    class SelectionListener implements ListSelectionListener {
        /**
         * Updates the status labels and the remove button for the newly selected row once the
         * selection has settled.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting() == true) {
                return;
            }
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();
            int index = lsm.getMinSelectionIndex();
            // Ignores empty selections and tables without attributes.
            if (index < 0 || index > attributeNames.length
                    || attributeNames.length == 0) {
                return;
            }
            // A fresh selection has no open edit yet, so cancel stays off until an editor
            // component is produced.
            buttonPanel.setCancelEnabled(false);
            String name = (String) attributeNames[index];
            DTDAttribute attDecl = (DTDAttribute) elementDecl.attributes
                    .get(name);
            String kind = attDecl.getDecl().name;
            // Attributes declared FIXED or REQUIRED can never be removed, and their kind label
            // turns red.
            if (!attDecl.getDecl().equals(DTDDecl.REQUIRED)
                    && !attDecl.getDecl().equals(DTDDecl.FIXED)) {
                // The name attribute of a live a element cannot be removed from here.
                if (isNameAttribute(name) && currentElement != null) {
                    buttonPanel.setRemoveEnabled(false);
                } else {
                    topValueLabel.setForeground(highlightColor);
                    String value = null;
                    if (currentElement != null) {
                        value = currentElement.getAttributes().getValue(
                                attributeNames[index].toString());
                    } else {
                        Object attValue = defaultValues
                                .get(attributeNames[index]);
                        if (attValue instanceof String) {
                            value = (String) attValue;
                        } else if (attValue instanceof Vector) {
                            value = (String) ((Vector) attValue).firstElement();
                        }
                    }
                    // Remove is offered only when the attribute actually has a value to delete.
                    if (value == null) {
                        buttonPanel.setRemoveEnabled(false);
                    } else {
                        buttonPanel.setRemoveEnabled(true);
                    }
                }
            } else {
                buttonPanel.setRemoveEnabled(false);
                topValueLabel.setForeground(Color.red);
            }
            topValueLabel.setText(" " + kind);

            // Enumerated types are shown as the word ENUMERATION instead of the enumeration
            // object's text.
            Object value = attDecl.getType();
            String type = null;
            if (value instanceof DTDEnumeration) {
                type = "ENUMERATION";
            } else {
                type = value.toString();
            }
            bottomValueLabel.setForeground(highlightColor);
            bottomValueLabel.setText(" " + type);
        }
    }

    /**
     * A special border for labels.
     */
    static class LoweredBevelBorder extends BevelBorder {
        private final AttributePanel outer;

        /**
         * Constructs the beveled border.
         */
        public LoweredBevelBorder(AttributePanel panel) {
            super(BevelBorder.LOWERED);
            this.outer = panel;
        }

        /**
         * Paints the beveled border.
         *
         * @param c The component for which this border is being painted.
         * @param g The paint graphics.
         * @param x The x position of the painted border.
         * @param y The y position of the painted border.
         * @param width The width of the painted border.
         * @param height The height of the painted border.
         */
        protected void paintLoweredBevel(Component c, Graphics g, int x, int y,
                int width, int height) {
            // Draws the inner shadow colour along the full left and top edges, then the inner
            // highlight along the bottom and right edges two pixels in, giving a thin sunken
            // frame.
            Color oldColor = g.getColor();
            int h = height;
            int w = width;

            // Drawing works in border-local coordinates. The translation and colour are undone
            // before returning, so later painting is unaffected.
            g.translate(x, y);
            g.setColor(getShadowInnerColor(c));
            g.drawLine(0, 0, 0, h - 1);
            g.drawLine(1, 0, w - 1, 0);
            g.setColor(this.getHighlightInnerColor(c));
            g.drawLine(2, h - 2, w - 2, h - 2);
            g.drawLine(w - 2, 2, w - 2, h - 3);
            g.translate(-x, -y);
            g.setColor(oldColor);

        }
    }

    /**
     * The button panel for removing/canceling attribute editing.
     */
    static class ButtonPanel extends JPanel implements ActionListener {

        /**
         * Cancel is enabled when a text editor opens and disabled once a value is stored, editing
         * is cancelled or the selection changes.
         */
        JButton cancelButton;

        JButton removeButton;
        private final AttributePanel outer;

        /**
         * Constructs a panel with a button to remove an attribute and one to
         * cancel attribute editing.
         *
         * @param panel The owning <code>AttributePanel</code>.
         * @param orientation <code>"South"</code> for a horizontal layout,
         *            otherwise the buttons are stacked vertically.
         */
        public ButtonPanel(AttributePanel panel, String orientation) {
            // Language strings are read through the owning panel, which must already have its
            // settings assigned.
            this.outer = panel;
            JPanel tmpPanel = new JPanel();
            setLayout(new BorderLayout());
            this.removeButton = new JButton(this.outer.settings.getLanguage()
                    .getString("BTN_REMOVE"));
            this.removeButton.setActionCommand("remove");
            this.removeButton.addActionListener(this);
            this.cancelButton = new JButton(this.outer.settings.getLanguage()
                    .getString("BTN_CANCEL"));
            this.cancelButton.setActionCommand("cancel");
            this.cancelButton.addActionListener(this);
            add(tmpPanel, BorderLayout.CENTER);
            // Both buttons start disabled until a row is selected or edited.
            this.cancelButton.setEnabled(false);
            this.removeButton.setEnabled(false);

            // Any orientation other than "South" produces the vertical layout.
            if (orientation.equals("South")) {
                setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
                tmpPanel.setBorder(BorderFactory.createEtchedBorder());
                tmpPanel.add(this.removeButton);
                tmpPanel.add(this.cancelButton);
                tmpPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            } else {
                setBorder(BorderFactory.createEtchedBorder());
                tmpPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                BoxLayout box = new BoxLayout(tmpPanel, BoxLayout.Y_AXIS);
                // Both buttons take the wider preferred width and the remove button's height.
                // Minimum, preferred and maximum sizes are all fixed to it, so BoxLayout neither
                // stretches nor shrinks them.
                int width = this.removeButton.getPreferredSize().width;
                if (width < this.cancelButton.getPreferredSize().width) {
                    width = this.cancelButton.getPreferredSize().width;
                }
                int height = this.removeButton.getPreferredSize().height;
                Dimension size = new Dimension(width, height);
                this.removeButton.setMaximumSize(size);
                this.removeButton.setPreferredSize(size);
                this.removeButton.setMinimumSize(size);
                this.cancelButton.setMaximumSize(size);
                this.cancelButton.setPreferredSize(size);
                this.cancelButton.setMinimumSize(size);
                tmpPanel.setLayout(box);
                tmpPanel.add(this.removeButton);
                tmpPanel.add(Box.createRigidArea(new Dimension(0, 5)));
                tmpPanel.add(this.cancelButton);
            }
        }

        /**
         * Either removes or cancels editing of an attribute according to which
         * button was pressed.
         *
         * @param event The <code>ActionEvent</code> of this button.
         */
        public void actionPerformed(ActionEvent event) {
            // Acts on the selected cell; nothing happens without both a selected row and a
            // selected column.
            String action = event.getActionCommand();
            int row = this.outer.table.getSelectedRow();
            int col = this.outer.table.getSelectedColumn();

            if (row == -1 || col == -1) {
                return;
            }
            String key = (String) this.outer.attributeNames[row];

            if (action.equalsIgnoreCase("remove")) {
                // A live element loses the attribute through the store: snapshot before, remove,
                // snapshot after, then update. In hashtable mode the entry is simply dropped.
                if (this.outer.currentElement != null
                        && this.outer.currentElement.getAttributes().getValue(
                                key) != null) {

                    this.outer.updateElementSnapshot(this.outer.currentElement, true);
                    this.outer.currentElement.getAttributes().removeValue(key);
                    this.outer.updateElementSnapshot(this.outer.currentElement,
                            false);

                    // For style, the element's style value read after the removal is handed to the
                    // store; every other attribute passes null.
                    if (key.equalsIgnoreCase("style")) {
                        String newStyle = this.outer.currentElement
                                .getAttributes().getValue("style");
                        this.outer.settings.getStore().updateElement(
                                this.outer.currentElement, newStyle);
                    } else {
                        this.outer.settings.getStore().updateElement(
                                this.outer.currentElement,
                                (String) null);
                    }
                } else if (this.outer.defaultValues != null
                        && this.outer.defaultValues.get(key) != null) {
                    this.outer.defaultValues.remove(key);
                }

                // Passing null to setValueAt only fires a cell update, so the row redraws with its
                // placeholder instead of the removed value.
                this.outer.tableModel.setValueAt(null, row, col);
                this.outer.tableModel.fireTableCellUpdated(row, col);
                // Cancelling and then stopping the editor before removing it closes any open
                // editor without writing its text back.
                this.outer.table.getCellEditor(row, col).cancelCellEditing();
                this.outer.table.getCellEditor(row, col).stopCellEditing();
                this.outer.table.removeEditor();
                this.cancelButton.setEnabled(false);
                this.removeButton.setEnabled(false);
            } else if (action.equalsIgnoreCase("cancel")) {

                // Cancel rereads the cell and discards the editor. Remove is then re-enabled
                // according to whether the attribute still has a value.
                this.outer.tableModel.fireTableCellUpdated(row, col);
                this.outer.table.getCellEditor(row, col).cancelCellEditing();
                this.outer.table.getCellEditor(row, col).stopCellEditing();
                this.outer.table.removeEditor();
                this.cancelButton.setEnabled(false);
                Object attValue = null;
                String value = null;
                if (this.outer.currentElement != null) {
                    value = this.outer.currentElement.getAttributes().getValue(
                            this.outer.attributeNames[row].toString());
                } else {
                    attValue = this.outer.defaultValues
                            .get(this.outer.attributeNames[row]);
                    if (attValue instanceof String) {
                        value = (String) attValue;
                    } else if (attValue instanceof Vector) {
                        value = (String) ((Vector) attValue).firstElement();
                    }
                }
                if (value != null) {
                    this.removeButton.setEnabled(true);
                } else {
                    this.removeButton.setEnabled(false);
                }

            }
        }

        void setRemoveEnabled(boolean isEnabled) {
            this.removeButton.setEnabled(isEnabled);
        }

        void setCancelEnabled(boolean isEnabled) {
            this.cancelButton.setEnabled(isEnabled);
        }

        public void addKeyListener(KeyListener listener) {
            super.addKeyListener(listener);
            this.removeButton.addKeyListener(listener);
            this.cancelButton.addKeyListener(listener);

        }

    }

    /**
     * A renderer for table cells depending on their content.
     */
    static class ValueRenderer extends DefaultTableCellRenderer {
        /**
         * Index into attributeNames. getCellRenderer passes the row here, so the attribute is
         * chosen per row.
         */
        private int columnIndex;

        /**
         * Receives the column index: 0 renders the names column left-aligned, and any higher value
         * renders the values column centred.
         */
        private int alignMode;
        private final AttributePanel outer;

        public ValueRenderer(AttributePanel panel, int columnIndex, int align) {
            super();
            this.outer = panel;
            this.columnIndex = columnIndex;
            alignMode = align;
            setHorizontalTextPosition(JLabel.LEFT);
        }

        public int getHorizontalAlignment() {
            if (alignMode == 0) {
                return JLabel.LEFT;
            }
            return JLabel.CENTER;
        }

        /**
         * Chooses the displayed text from the declaration and the stored value rather than only
         * from the value handed in. FIXED attributes show their declared default. A missing value
         * is greyed and shown as "-" in the values column. An enumerated attribute in the values
         * column also carries the error icon.
         */
        protected void setValue(Object value) {

            String key = (String) this.outer.attributeNames[this.columnIndex];
            DTDAttribute attDecl = (DTDAttribute) this.outer.elementDecl.attributes
                    .get(key);
            String text = " ";
            if (this.outer.currentElement != null) {
                text = this.outer.currentElement.getAttributes().getValue(key);
            } else {
                Object attValue = this.outer.defaultValues.get(key);
                if (attValue instanceof String) {
                    text = (String) attValue;
                } else if (attValue instanceof Vector) {
                    text = (String) ((Vector) attValue).firstElement();
                }
            }
            if (attDecl.decl.equals(DTDDecl.FIXED)) {
                setText(attDecl.defaultValue);
            } else if (text == null) {
                // The grey foreground does not carry over to other cells, because the table
                // creates a new renderer for every cell.
                setForeground(Color.gray);
                if (this.alignMode >= 1) {
                    setText("-");
                } else {
                    setText((String) value);
                }
            } else {
                setText((String) value);
            }
            if (this.alignMode >= 1) {
                if (attDecl.type instanceof DTDEnumeration) {
                    setIcon(this.outer.errorIcon);
                }
            }
        }
    }

    static class AttributeTable extends JTable {
        /**
         * Current name order, true at start. It is read when building a SortComparator and for the
         * header's direction mark.
         */
        public boolean sortAscending;
        final AttributePanel outer;

        public AttributeTable(AttributePanel panel) {
            super();
            this.outer = panel;
            this.sortAscending = true;

            // Single selection keeps the SelectionListener, the buttons and the per-row editor
            // tied to one attribute.
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            getSelectionModel().addListSelectionListener(this.outer.new SelectionListener());
            JTableHeader th = getTableHeader();
            // Header clicks on the names column toggle sorting. Column reordering is turned off so
            // that column 0 stays the names column.
            th.addMouseListener(new HeaderSortListener(this.outer));
            th.setReorderingAllowed(false);
        }

        /**
         * This variant installs no selection or header listeners, so the status labels and header
         * sorting stay inactive.
         */
        public AttributeTable(AttributePanel panel, TableModel dm) {
            super(dm);
            this.outer = panel;
            this.sortAscending = true;

            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        /**
         * Returns a new renderer for each cell, carrying the row as the attribute index and the
         * column as the alignment mode.
         */
        public TableCellRenderer getCellRenderer(int row, int column) {
            return new ValueRenderer(this.outer, row, column);
        }

        /**
         * @see javax.swing.JTable#getCellEditor(int, int)
         */
        public TableCellEditor getCellEditor(int row, int column) {
            // Enumerated attributes get a combo box of the declared items; all others get a text
            // field.
            String key = (String) this.outer.attributeNames[row];
            DTDAttribute attDecl = (DTDAttribute) this.outer.elementDecl.attributes
                    .get(key);
            if (attDecl.getType() instanceof DTDEnumeration) { return new DefaultCellEditor(
                    new JComboBox(((DTDEnumeration) attDecl.type).getItems())); }

            String text = null;
            if (this.outer.currentElement != null) {
                text = this.outer.currentElement.getAttributes().getValue(key);
            } else {
                Object value = this.outer.defaultValues.get(key);
                if (value instanceof String) {
                    text = (String) value;
                } else if (value instanceof Vector) {
                    text = (String) ((Vector) value).firstElement();
                }
            }
            // The text field editor rereads the value each time it is shown. It prefers a non-null
            // element value, then a hashtable entry, taking the first element of a Vector.
            return new DefaultCellEditor(new JTextField(text)) {
                public Component getTableCellEditorComponent(JTable table,
                        Object value, boolean isSelected, int row, int column) {
                    String key = (String) AttributeTable.this.outer.attributeNames[row];
                    String textF = null;
                    if (AttributeTable.this.outer.currentElement != null
                            && AttributeTable.this.outer.currentElement
                                    .getAttributes().getValue(key) != null) {
                        textF = AttributeTable.this.outer.currentElement
                                .getAttributes().getValue(key);
                    } else if (AttributeTable.this.outer.defaultValues != null
                            && AttributeTable.this.outer.defaultValues.get(key) != null) {
                        Object attValue = AttributeTable.this.outer.defaultValues
                                .get(key);

                        if (attValue instanceof String) {
                            textF = (String) attValue;
                        } else if (attValue instanceof Vector) {
                            textF = (String) ((Vector) attValue).firstElement();
                        }
                    }

                    super.getTableCellEditorComponent(table, textF, isSelected,
                            row, column);
                    // When the cell is not selected, no component is returned. Otherwise the
                    // cancel button is enabled for the open edit.
                    if (!isSelected) {
                        return null;
                    }
                    AttributeTable.this.outer.buttonPanel.setCancelEnabled(true);

                    return this.editorComponent;
                }
            };
        }

    }

    /**
     * The table model for attribute/value pairs.
     */
    static class AttributeTableModel extends AbstractTableModel {
        /**
         * Localised headers for the names and values columns.
         */
        private String[] columnNames;
        private final AttributePanel outer;

        public AttributeTableModel(AttributePanel panel) {
            super();
            this.outer = panel;
            this.columnNames = new String[] {
                    this.outer.settings.getLanguage().getString("ATTRIBS"),
                    this.outer.settings.getLanguage().getString("VALUE"), };
        }

        public int getColumnCount() {
            return this.columnNames.length;
        }

        /**
         * One row per attribute in the current declaration, or zero before any declaration is
         * loaded.
         */
        public int getRowCount() {
            return (this.outer.elementDecl == null || this.outer.elementDecl.attributes == null) ? 0
                    : this.outer.elementDecl.attributes.size();
        }

        /**
         * Provides the current cell value.
         *
         * @param row The current cell row.
         * @param col The current cell column.
         */
        public Object getValueAt(int row, int col) {

            // Column 0 shows the attribute name. Column 1 shows the stored value, with fallbacks
            // when none exists.
            String key = (String) this.outer.attributeNames[row];
            if (col == 0) {
                return key;
            }
            String value = null;
            if (this.outer.currentElement != null) {
                value = this.outer.currentElement.getAttributes().getValue(
                        this.outer.attributeNames[row].toString());
            } else {
                Object attValue = this.outer.defaultValues
                        .get(this.outer.attributeNames[row]);
                if (attValue instanceof String) {
                    value = (String) this.outer.defaultValues
                            .get(this.outer.attributeNames[row]);
                } else if (attValue instanceof Vector) {
                    value = (String) ((Vector) this.outer.defaultValues
                            .get(this.outer.attributeNames[row]))
                            .firstElement();
                }
            }

            // When no value is stored, a FIXED attribute shows its declared default, other
            // non-enumerated ones show "-", and enumerated ones stay null.
            if (value == null) {
                DTDAttribute attDecl = (DTDAttribute) this.outer.elementDecl.attributes
                        .get(key);
                if (!(attDecl.type instanceof DTDEnumeration)) {
                    if (attDecl.decl.equals(DTDDecl.FIXED)) {
                        value = attDecl.defaultValue;
                    } else {
                        value = "-";
                    }
                }
            }
            return value;

        }

        /**
         * Only the names column carries a direction mark: » when ascending, « when descending.
         */
        public String getColumnName(int col) {
            if (col == 1) {
                return this.columnNames[col];
            }
            return this.outer.table.sortAscending ? this.columnNames[col] + " \u00BB"
                    : this.columnNames[col] + " \u00AB";
        }

        /**
         * Names are read-only and FIXED attributes cannot be changed; every other value cell is
         * editable.
         */
        public boolean isCellEditable(int row, int col) {
            if (col == 0) {
                return false;
            }
            DTDAttribute attDecl = (DTDAttribute) this.outer.elementDecl.attributes
                    .get(this.outer.attributeNames[row]);
            if (attDecl.getDecl().equals(DTDDecl.FIXED)) {
                return false;
            }
            return true;
        }

        /**
         * Sets the cell value.
         *
         * @param value The new cell value.
         * @param row The cell row.
         * @param col The cell column.
         */
        public void setValueAt(Object value, int row, int col) {
            // A null value only repaints the cell, which is how removal refreshes the row. An
            // invalid value opens a warning dialog and is dropped, leaving the stored value
            // unchanged.
            String key = (String) this.outer.attributeNames[row];
            if (value == null) {
                fireTableCellUpdated(row, col);
                return;
            } else if (!this.outer.validateValue(value, row, col)) {
                this.outer.messageDialog = new ErrorDialog(this.outer.settings, this.outer.settings
                        .getLanguage().getString("WRN_TTL"), this.outer.settings
                        .getLanguage().getString("INVINPUT"));
                this.outer.messageDialog.setVisible(true);
                return;
            } else {
                // refresh becomes the row of a second attribute changed together with key, which
                // triggers a full table refresh.
                int refresh = -1;
                if (this.outer.currentElement != null) {
                    this.outer.updateElementSnapshot(this.outer.currentElement, true);
                    // On an a element, setting id also sets an existing name to the same value,
                    // and setting name also sets an existing id. Example: with name="top" present,
                    // entering id "intro" writes "intro" to both.
                    if (this.outer.currentElement.getTagName().equalsIgnoreCase("a")) {
                        if (key.equalsIgnoreCase("id")
                            && null != this.outer.currentElement.getAttributes().getValue("name")) {
                            this.outer.currentElement.getAttributes().setValue("name", (String)value);
                            refresh = this.outer.sortedNames.indexOf("name");
                        } else if (key.equalsIgnoreCase("name")
                                && this.outer.currentElement.getAttributes()
                                .getValue("id") != null) {
                            this.outer.currentElement.getAttributes().setValue("id",
                                    (String) value);
                            refresh = this.outer.sortedNames.indexOf("id");
                        }
                    }
                    this.outer.currentElement.getAttributes().setValue(key,
                            (String) value);

                    // Marks the element modified and asks the store to update it before taking the
                    // post-edit snapshot.
                    this.outer.currentElement.setModified(true);
                    this.outer.settings.getStore().updateElement(this.outer.currentElement,
                            (String) null);

                    this.outer.updateElementSnapshot(this.outer.currentElement, false);

                } else if (this.outer.elementName != null
                        && (this.outer.elementName.equals("td") || this.outer.elementName
                                .equals("th"))) {

                    // For td and th, the value is stored as a Vector of the string and
                    // Boolean.TRUE, the form that the readers here unwrap with firstElement.
                    Vector valuesAndFlags = new Vector();
                    valuesAndFlags.add((String) value);
                    valuesAndFlags.add(Boolean.TRUE);
                    this.outer.defaultValues.put(key, valuesAndFlags);
                } else {
                    // Applies the same id/name pairing as for a live a element, but to the
                    // hashtable.
                    if (this.outer.elementName.equalsIgnoreCase("a")) {
                        if (key.equalsIgnoreCase("id")
                            && null != this.outer.defaultValues.get("name")) {
                            this.outer.defaultValues.put("name", (String)value);
                            refresh = this.outer.sortedNames.indexOf("name");
                        } else if (key.equalsIgnoreCase("name")
                                && this.outer.defaultValues.get("id") != null) {
                            this.outer.defaultValues.put("id", (String)value);
                            refresh = this.outer.sortedNames.indexOf("id");
                        }
                    }
                    this.outer.defaultValues.put(key, (String) value);

                }
                // After a valid change the attribute has a value, so remove is enabled and cancel
                // is turned off.
                fireTableCellUpdated(row, col);
                if (refresh != -1) {
                    fireTableDataChanged();
                }
                this.outer.buttonPanel.setRemoveEnabled(true);
                this.outer.buttonPanel.setCancelEnabled(false);
            }
        }
    }
}
