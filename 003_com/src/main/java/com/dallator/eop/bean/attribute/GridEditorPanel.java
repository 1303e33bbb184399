/*
 * Edits a two-dimensional grid of text ids together with a free-text description. Row and column
 * spinners set how many leading rows and columns are usable, and stateChanged forwards their
 * values to GridTable. Only cells in those rows or columns can be edited; the rest are painted
 * gray. GridTableModel holds the cell strings, the visible counts and an optional mask of editable
 * cells. Enter or Escape in a spinner field is turned into an ActionEvent sent to the registered
 * listeners. validate checks the ids, and getValues returns the trimmed cells as a row band and a
 * column band.
 */
package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.util.FontNames;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class GridEditorPanel extends JPanel implements ChangeListener {

    JSpinner rowSpinner;
    JSpinner columnSpinner;
    JLabel rowCountLabel;
    JLabel columnCountLabel;
    JLabel sumLabel;
    JLabel descriptionLabel;
    JLabel hintLabel;
    JTextArea descriptionArea;

    GridTable grid;
    JScrollPane scrollPane;

    boolean changed = false;
    GridBagLayout layout;
    GridBagConstraints constraints;
    JPanel panel;
    LangBase strings;

    /**
     * Null until the first addActionListener call, so remove and fire both check for null.
     */
    List listeners;

    /**
     * Written only by validate when a check fails, and returned by getError. A later successful
     * validate leaves the old message in place.
     */
    String errorMessage;
    /**
     * Filled only by the six-argument constructor with the ids already in the grid. When it is
     * null, validate applies the lookup check to every id.
     */
    List ids;

    /**
     * Both spinners start at 0, so the grid starts with no usable cells and is painted all gray
     * until a spinner is raised.
     */
    public GridEditorPanel(EditorSettings config, int totalRows, int totalColumns) {

        setLayout(new BorderLayout());

        strings = config.getLanguage();

        JPanel p = new JPanel();
        // Must run before the grid is created, because GridTable takes its starting visible counts
        // from the spinners.
        buildControls(p, totalRows, totalColumns);
        JPanel containerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        containerPanel.add(p);

        containerPanel.setSize(p.getPreferredSize());
        add(containerPanel, BorderLayout.NORTH);

        grid = new GridTable(totalRows, totalColumns, ((Integer) rowSpinner.getValue()).intValue(), ((Integer) columnSpinner.getValue()).intValue());

        scrollPane = new JScrollPane(grid, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Constructor, which also sets the editable mask, the cell values and the description.
     */
    public GridEditorPanel(EditorSettings config, int visibleRows, int visibleColumns, boolean[][] mask, String[][] values, String description) {
        // The counts passed here become the total grid size. The values array must be at least
        // visibleRows by visibleColumns, or the id loop below goes out of bounds.
        this(config, visibleRows, visibleColumns);
        if (description != null) {
            descriptionArea.setText(description);
            descriptionArea.setCaretPosition(0);
        }
        grid.setEditableMask(mask);
        grid.setValues(values);
        // Records every non-empty id present at construction. validate exempts these ids from its
        // lookup check.
        ids = new ArrayList();
        for (int i = 0; i < visibleRows; i++) {
            for (int j = 0; j < visibleColumns; j++) {
                if (values[i][j] != null && values[i][j].length() > 0) {
                    ids.add(values[i][j]);
                }
            }
        }
    }

    /**
     * Lays out, top to bottom: a sum label, the description area, a description label, then one
     * line with the row label, row spinner, column label and column spinner, and last a hint
     * label.
     */
    private void buildControls(JPanel panel, int totalRows, int totalColumns) {
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        panel.setLayout(layout);
        ButtonKeyAdapter adapter = new ButtonKeyAdapter();
        // Range is 0 to the total size in steps of 1, so a spinner can never request more visible
        // rows or columns than the model holds.
        rowSpinner = new JSpinner(new SpinnerNumberModel(0, 0, totalRows, 1));
        columnSpinner = new JSpinner(new SpinnerNumberModel(0, 0, totalColumns, 1));
        rowSpinner.addChangeListener(this);
        columnSpinner.addChangeListener(this);
        ((JSpinner.DefaultEditor) rowSpinner.getEditor()).getTextField().addKeyListener(adapter);
        ((JSpinner.DefaultEditor) columnSpinner.getEditor()).getTextField().addKeyListener(adapter);

        sumLabel = new JLabel(strings.getString("SUM508"));
        // A single constraints object is reused. GridBagLayout.setConstraints stores a copy, so
        // later changes do not affect components already added; unchanged fields such as anchor
        // carry over.
        constraints.insets = new Insets(3, 2, 1, 5);
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        layout.setConstraints(sumLabel, constraints);
        panel.add(sumLabel);

        descriptionArea = new JTextArea(3, 20);
        descriptionArea.setLineWrap(true);
        JScrollPane descriptionScroller = new JScrollPane(descriptionArea);
        descriptionScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        descriptionScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        constraints.insets = new Insets(3, 2, 1, 10);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(descriptionScroller, constraints);
        panel.add(descriptionScroller);

        descriptionLabel = new JLabel(strings.getString("DESC508"));
        constraints.insets = new Insets(10, 2, 1, 5);
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(descriptionLabel, constraints);
        panel.add(descriptionLabel);

        rowCountLabel = new JLabel(strings.getString("RC"));

        constraints.insets = new Insets(5, 2, 3, 5);
        constraints.fill = GridBagConstraints.VERTICAL;
        // A width of 1 keeps the row label, row spinner and column label on one line. The column
        // spinner's REMAINDER ends that line.
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        layout.setConstraints(rowCountLabel, constraints);
        panel.add(rowCountLabel);

        constraints.insets = new Insets(2, 2, 3, 5);
        constraints.fill = GridBagConstraints.NONE;
        layout.setConstraints(rowSpinner, constraints);
        panel.add(rowSpinner);

        columnCountLabel = new JLabel(strings.getString("CC"));
        constraints.insets = new Insets(2, 5, 3, 5);
        constraints.fill = GridBagConstraints.VERTICAL;
        layout.setConstraints(columnCountLabel, constraints);
        panel.add(columnCountLabel);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(2, 2, 3, 5);
        layout.setConstraints(columnSpinner, constraints);
        panel.add(columnSpinner);

        hintLabel = new JLabel(strings.getString("HINT508"));
        constraints.insets = new Insets(10, 2, 1, 5);
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(hintLabel, constraints);
        panel.add(hintLabel);
    }

    /**
     * The model ignores values outside 0 to its total count, so a typed value the spinner accepts
     * is always applied.
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == rowSpinner) {
            grid.setVisibleRows(((Integer) rowSpinner.getValue()).intValue());
        } else if (e.getSource() == columnSpinner) {
            grid.setVisibleColumns(((Integer) columnSpinner.getValue()).intValue());
        }
    }

    /**
     * The same listener can be added twice and is then called twice per event.
     */
    public void addActionListener(ActionListener listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were added, on the caller's thread.
     */
    public void fireAction(ActionEvent e) {
        if (listeners == null) {
            return;
        }
        for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
            ((ActionListener) iter.next()).actionPerformed(e);
        }
    }

    public String getDescription() {
        return descriptionArea.getText();
    }

    /**
     * Returns null when the table is not editable. Otherwise index 0 holds the visible rows and
     * index 1 the visible columns, as built by getTrimmedValues.
     */
    public String[][][] getValues() {
        return grid.getValues();
    }

    public void setValues(String[][] data) {
        grid.setValues(data);
    }

    public int getRowCount() {
        return grid.getVisibleRows();
    }

    /**
     * The grid is updated first. Setting the spinner can then fire stateChanged, which writes the
     * same count again.
     */
    public void setRowCount(int count) {
        grid.setVisibleRows(count);
        rowSpinner.setValue(new Integer(count));
    }

    public int getColumnCount() {
        return grid.getVisibleColumns();
    }

    public void setColumnCount(int count) {
        grid.setVisibleColumns(count);
        columnSpinner.setValue(new Integer(count));
    }

    /**
     * Example: the spinner shows 5 and totalRows becomes 3, so the visible count and the new
     * model's value are both 3 and the maximum is 3.
     */
    public void resizeRows(int totalRows) {
        grid.setRowCount(totalRows);
        int visibleRows = Math.min(((Integer) rowSpinner.getValue()).intValue(), totalRows);
        // The new model keeps the current count up to totalRows, and the usable count is lowered
        // with it when the grid shrinks below it.
        grid.setVisibleRows(visibleRows);
        rowSpinner.setModel(new SpinnerNumberModel(visibleRows, 0, totalRows, 1));
        // The new model brings a new editor, whose text field needs the Enter/Escape listener.
        ((JSpinner.DefaultEditor) rowSpinner.getEditor()).getTextField().addKeyListener(new ButtonKeyAdapter());
        invalidate();
        repaint();
    }

    public void resizeColumns(int totalColumns) {
        grid.setColumnCount(totalColumns);
        int visibleRows = Math.min(((Integer) columnSpinner.getValue()).intValue(), totalColumns);
        // Same rule as resizeRows for the usable column count.
        grid.setVisibleColumns(visibleRows);
        columnSpinner.setModel(new SpinnerNumberModel(visibleRows, 0, totalColumns, 1));
        ((JSpinner.DefaultEditor) columnSpinner.getEditor()).getTextField().addKeyListener(new ButtonKeyAdapter());
        invalidate();
        repaint();
    }

    /**
     * The grid data is resized before either spinner, so setVisibleRows and setVisibleColumns
     * check against the new totals.
     */
    public void resizeGrid(int totalRows, int totalColumns) {
        grid.resizeGrid(totalRows, totalColumns);
        int visibleRows = Math.min(((Integer) rowSpinner.getValue()).intValue(), totalRows);
        grid.setVisibleRows(visibleRows);
        rowSpinner.setModel(new SpinnerNumberModel(visibleRows, 0, totalRows, 1));
        ((JSpinner.DefaultEditor) rowSpinner.getEditor()).getTextField().addKeyListener(new ButtonKeyAdapter());
        int visibleColumns = Math.min(((Integer) columnSpinner.getValue()).intValue(), totalColumns);
        grid.setVisibleColumns(visibleColumns);
        columnSpinner.setModel(new SpinnerNumberModel(visibleColumns, 0, totalColumns, 1));
        ((JSpinner.DefaultEditor) columnSpinner.getEditor()).getTextField().addKeyListener(new ButtonKeyAdapter());

        TableModel model = grid.getModel();
        grid.setModel(model);
        invalidate();
        doLayout();
    }

    /**
     * Commits an open cell edit into the model so that getValues and validate see the typed text.
     */
    public void stopEditing() {
        if (grid.getCellEditor() != null) {
            grid.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Returns true at once when no rows or columns are usable. Otherwise it runs three checks in
     * order and stops at the first that fails: any id rejected by FontNames.isName, then any
     * repeated id, then any id that the view model's lookup finds but that was not in the grid at
     * construction.
     */
    public boolean validate(EditorSettings settings) {
        if ((grid.getVisibleRows() == 0) && (grid.getVisibleColumns() == 0)) {
            return true;
        }
        DocumentEditor.HeaderIndex index = settings.getCore().getViewModel();
        List usedIds = new ArrayList();
        List duplicateIds = new ArrayList();
        List invalidIds = null;
        StringBuffer duplicate = null;

        // Reads the model array directly, so hidden cells, which getValueAt masks, are checked
        // too.
        String[][] values = grid.model.values;

        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j++) {
                String id = values[i][j];
                if (id != null && id.length() > 0) {
                    // Each distinct id is tested with FontNames.isName only once, on its first
                    // occurrence.
                    if (!usedIds.contains(id)) {
                        if (!FontNames.isName(id)) {
                            if (invalidIds == null) {
                                invalidIds = new ArrayList();
                            }
                            invalidIds.add(id);
                        }
                        usedIds.add(id);
                    } else {
                        if (!duplicateIds.contains(id)) {
                            duplicateIds.add(id);
                            if (duplicate == null) {
                                duplicate = new StringBuffer();
                                duplicate.append(id);
                            } else {
                                duplicate.append(", ");
                                duplicate.append(id);
                            }
                        }
                    }

                }
            }
        }

        // Invalid ids are reported before duplicates, so a grid with both problems shows only the
        // invalid-id message.
        if (invalidIds != null) {
            StringBuffer invalid = null;
            for (Iterator iter = invalidIds.iterator(); iter.hasNext(); ) {
                String id = (String) iter.next();
                if (invalid == null) {
                    invalid = new StringBuffer();
                    invalid.append(id);
                } else {
                    invalid.append(", ");
                    invalid.append(id);
                }
            }
            errorMessage = strings.getString("INVID508") + " : " + invalid.toString();
            return false;
        }

        if (duplicate != null) {
            errorMessage = strings.getString("DUPID508") + " : " + duplicate.toString();
            return false;
        }

        // An id counts here only if the lookup returns non-null and the id was not present when
        // the panel was built.
        List notFound = new ArrayList();
        for (int i = 0; i < values.length; i++) {
            for (int i2 = 0; i2 < values[i].length; i2++) {
                if (values[i][i2] != null && values[i][i2].length() > 0
                    && index.lookupElement(values[i][i2], false, false) != null
                    && (ids == null || !ids.contains(values[i][i2]))
                    && !notFound.contains(values[i][i2])) {
                    notFound.add(values[i][i2]);
                }
            }
        }
        if (notFound.size() > 0) {
            for (Iterator iter = notFound.iterator(); iter.hasNext(); ) {
                String id = (String) iter.next();
                // duplicate is always null at this point, because a non-null buffer returned
                // above, so the list starts fresh.
                if (duplicate == null) {
                    duplicate = new StringBuffer();
                    duplicate.append(id);
                } else {
                    duplicate.append(", ");
                    duplicate.append(id);
                }
            }
            errorMessage = strings.getString("ID508") + " : " + duplicate.toString();
            return false;
        }

        return true;
    }

    public String getError() {
        return errorMessage;
    }

    /**
     * Holds the full grid. visibleRows and visibleColumns pick the leading rows and columns that
     * are usable, and editableMask, when set, blocks individual cells.
     */
    class GridTableModel extends AbstractTableModel {
        int rowCount;
        int columnCount;
        int visibleRows;
        int visibleColumns;
        String[][] values;
        boolean[][] editableMask;
        boolean editable;

        GridTableModel(int totalRows, int totalColumns) {
            rowCount = totalRows;
            columnCount = totalColumns;
            values = new String[totalRows][totalColumns];
            visibleRows = 0;
            visibleColumns = 0;
            editable = true;
        }

        /**
         * When non-null, the mask is indexed by [row][column] and must cover the whole grid, since
         * getValueAt and isCellEditable index it directly.
         */
        void setEditableMask(boolean[][] mask) {
            editableMask = mask;
        }

        //////////////////////////////////////////////////////////////////////////
        // Operations which affect the table structure

        public void setRowCount(int count) {
            // Structure-changed events make the JTable rebuild its columns for the new size.
            rowCount = count;
            resizeData(rowCount, columnCount);
            fireTableStructureChanged();
        }

        public void setColumnCount(int count) {
            columnCount = count;
            resizeData(rowCount, columnCount);
            fireTableStructureChanged();
        }

        public void resize(int totalRows, int totalColumns) {
            rowCount = totalRows;
            columnCount = totalColumns;
            resizeData(totalRows, totalColumns);
            fireTableStructureChanged();
        }

        /**
         * Copies only the overlapping part. Example: 3x4 resized to 2x5 keeps rows 0 to 1 and
         * columns 0 to 3, leaves column 4 null and drops row 2.
         */
        private void resizeData(int totalRows, int totalColumns) {
            String[][] newValues = new String[totalRows][totalColumns];
            for (int row = 0; row < totalRows; row++) {
                if (row < values.length) {
                    for (int column = 0; column < totalColumns; column++) {
                        if (column < values[row].length) {
                            newValues[row][column] = values[row][column];
                        }
                    }
                }
            }
            values = newValues;
        }

        /**
         * Out-of-range counts are ignored, so the previous value stays.
         */
        void setVisibleRows(int count) {
            if ((count < 0) || (count > rowCount)) {
                return;
            }

            visibleRows = count;
        }

        void setVisibleColumns(int count) {
            if ((count < 0) || (count > columnCount)) {
                return;
            }
            visibleColumns = count;
        }

        int getVisibleRows() {
            return visibleRows;
        }

        int getVisibleColumns() {
            return visibleColumns;
        }

        void setEditable(boolean editable) {
            this.editable = editable;
        }

        boolean isEditable() {
            return editable;
        }

        /**
         * Changes the stored data as it works: whitespace-only cells in the usable rows and
         * columns become null. v1 is visibleRows by columnCount. v2 is rowCount by visibleColumns,
         * but only rows from visibleRows on are filled, because the rows above are already in v1.
         * Example: 4x3 grid with visibleRows 1 and visibleColumns 2 gives v1 1x3 and v2 4x2 with
         * v2[0] all null. Either band is null when its count is 0.
         */
        String[][][] getTrimmedValues() {
            String[][][] values = new String[2][][];
            for (int i = 0; i < visibleRows; i++) {
                for (int j = 0; j < columnCount; j++) {
                    if (this.values[i][j] != null && this.values[i][j].trim().length() == 0) {
                        this.values[i][j] = null;
                    }
                }
            }
            for (int i = 0; i < visibleColumns; i++) {
                for (int j = 0; j < rowCount; j++) {
                    // This pass covers every row of the visible columns, including rows below
                    // visibleRows.
                    if (this.values[j][i] == null || this.values[j][i].trim().length() == 0) {
                        this.values[j][i] = null;
                    }
                }
            }
            String[][] v1 = null;
            if (visibleRows > 0) {
                v1 = new String[visibleRows][];
                for (int i = 0; i < visibleRows; i++) {
                    v1[i] = new String[columnCount];
                    for (int j = 0; j < columnCount; j++) {
                        if (this.values[i][j] != null) {
                            v1[i][j] = this.values[i][j].trim();
                        } else {
                            v1[i][j] = null;
                        }
                    }
                }
            }
            String[][] v2 = null;
            if (visibleColumns > 0) {
                v2 = new String[rowCount][visibleColumns];
                for (int i = visibleRows; i < rowCount; i++) {
                    for (int j = 0; j < visibleColumns; j++) {
                        if (this.values[i][j] != null) {
                            v2[i][j] = this.values[i][j].trim();
                        } else {
                            v2[i][j] = null;
                        }
                    }
                }
            }
            values[0] = v1;
            values[1] = v2;

            return values;
        }

        public void setValues(String[][] values) {
            this.values = values;
        }

        /**
         * A cell is usable if it lies in a leading row or a leading column, which forms an L
         * shape. Example: visibleRows 1, visibleColumns 2: (3,1) is usable because column 1 is
         * below 2, while (3,2) is not.
         */
        boolean isVisibleCell(int row, int column) {
            return (((row < visibleRows) || (column < visibleColumns)));
        }

        public int getColumnCount() {
            return columnCount;
        }

        public int getRowCount() {
            return rowCount;
        }

        /**
         * Hidden cells show "----" and masked cells "****" in place of their stored text. With the
         * custom renderer these strings are drawn only when the renderer falls back to the
         * default.
         */
        public Object getValueAt(int row, int column) {
            if (!isVisibleCell(row, column)) {
                return "----";
            }
            if (editableMask != null && !editableMask[row][column]) {
                return "****";
            }
            return values[row][column];
        }

        /**
         * Editable only when the whole table is editable, the cell is in the usable area and the
         * mask, if any, allows it.
         */
        public boolean isCellEditable(int row, int column) {
            return (editable && isVisibleCell(row, column) && (editableMask == null || editableMask[row][column]));
        }

        /**
         * The editor delivers a String. It is stored trimmed, so surrounding spaces never reach
         * the data.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            values[rowIndex][columnIndex] = ((String) aValue).trim();
        }
    }

    /**
     * Wraps GridTableModel. Cells outside the usable area, or every cell while the table is not
     * editable, are painted with the gray blank renderer.
     */
    class GridTable extends JTable {
        GridTableModel model;
        BlankCellRenderer blankRenderer = new BlankCellRenderer();

        GridTable(int totalRows, int totalColumns, int visibleRows, int visibleColumns) {
            super();
            model = new GridTableModel(totalRows, totalColumns);
            model.setVisibleRows(visibleRows);
            model.setVisibleColumns(visibleColumns);
            setModel(model);
            // With no header and auto-resize off, columns keep their width, and the scroll pane
            // scrolls wide grids sideways.
            setTableHeader(null);
            setAutoResizeMode(AUTO_RESIZE_OFF);
        }

        void setEditableMask(boolean[][] mask) {
            model.setEditableMask(mask);
        }

        public TableCellRenderer getCellRenderer(int row, int column) {
            if (!model.isEditable() || !model.isVisibleCell(row, column)) {
                return blankRenderer;
            } else {
                return super.getCellRenderer(row, column);
            }
        }

        void setVisibleRows(int count) {
            model.setVisibleRows(count);
            // An open edit is committed before the usable area shrinks, so a cell that becomes
            // hidden is not left in edit mode.
            if (getCellEditor() != null) {
                getCellEditor().stopCellEditing();
            }
            if ((getSelectedColumn() != -1) && (getSelectedRow() != -1)) {
                clearSelection();
            }
            repaint();
        }

        void setVisibleColumns(int count) {
            model.setVisibleColumns(count);
            if (getCellEditor() != null) {
                getCellEditor().stopCellEditing();
            }
            if ((getSelectedColumn() != -1) && (getSelectedRow() != -1)) {
                clearSelection();
            }
            repaint();
        }

        int getVisibleRows() {
            return model.getVisibleRows();
        }

        int getVisibleColumns() {
            return model.getVisibleColumns();
        }

        public void setRowCount(int count) {
            model.setRowCount(count);
        }

        public void setColumnCount(int count) {
            model.setColumnCount(count);
        }

        public void resizeGrid(int totalRows, int totalColumns) {
            model.resize(totalRows, totalColumns);
        }

        public void setEditable(boolean editable) {
            if (model.isEditable() != editable) {
                // When switching to read-only, the edit on the selected cell is cancelled rather
                // than committed, so its typed text is discarded.
                if (model.isEditable() && (getSelectedColumn() != -1) && (getSelectedRow() != -1)) {
                    getCellEditor(getSelectedRow(), getSelectedColumn()).cancelCellEditing();
                    clearSelection();
                }
                model.setEditable(editable);
            }
            repaint();
        }

        public Dimension getPreferredSize() {
            return super.getPreferredSize();
        }

        public String[][][] getValues() {
            if (model.isEditable()) {
                return model.getTrimmedValues();
            } else {
                return null;
            }
        }

        public void setValues(String[][] values) {
            model.setValues(values);
            repaint();
        }
    }

    /**
     * Ignores the cell value and paints a gray block inset by one pixel, so the grid lines stay
     * visible between blank cells.
     */
    class BlankCellRenderer extends JComponent implements TableCellRenderer {
        public void paint(Graphics g) {
            g.setColor(Color.GRAY);
            g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            return this;
        }
    }

    class ButtonKeyAdapter extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // The localized OK and Cancel labels are used as action commands, so listeners can
                // tell the two keys apart by command text.
                ActionEvent event = new ActionEvent(GridEditorPanel.this, 0, strings.getString("BTN_OK"));
                fireAction(event);
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                ActionEvent event = new ActionEvent(GridEditorPanel.this, 0, strings.getString("BTN_CANCEL"));
                fireAction(event);
            }
        }
    }
}
