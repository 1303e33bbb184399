package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.StringUtil;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A table panel for editing spreadsheet data with a number of fixed header
 * rows and columns. The header cells hold ids.
 */
public class SpreadsheetPanel extends JPanel implements ChangeListener {

    JSpinner rowSpinner,  colSpinner;
    JLabel rowLabel,  colLabel,  sumLabel,  descLabel,  hintLabel;
    JTextArea descArea;
    CellTable table;
    JScrollPane scrollPane;
    boolean modified = false;
    GridBagLayout gridLayout;
    GridBagConstraints constraints;
    JPanel contentPanel;
    LangBase lang;
    /**
     * This list is created on the first addActionListener; before that, firing and removing do
     * nothing.
     */
    List /* <ActionListener> */ listeners; // all action handlers
    String error;
    /**
     * This stays null unless the data constructor ran, and then every document id counts as taken.
     */
    List /* <String> */ existingIds;

    /**
     * Constructs a new spreadsheet panel with the specified number of rows and
     * columns for the corresponding editable fields.
     */
    public SpreadsheetPanel(EditorSettings bean, int rows, int cols) {
        setLayout(new BorderLayout());
        lang = bean.getLanguage();
        JPanel editPanel = new JPanel();

        buildLayout(editPanel, rows, cols);

        JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        flowPanel.add(editPanel);
        flowPanel.setSize(editPanel.getPreferredSize());
        add(flowPanel, BorderLayout.NORTH);

        // Both spinners start at 0, so a new table has no fixed header rows or columns.
        table = new CellTable(this, rows, cols,
                ((Integer) rowSpinner.getValue()).intValue(),
                ((Integer) colSpinner.getValue()).intValue());

        scrollPane = new JScrollPane(table,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Constructs a new spreadsheet panel with preinitialized data and an
     * optional editable mask. The non-empty ids of the data are remembered as
     * existing ids.
     */
    public SpreadsheetPanel(EditorSettings bean, int rows, int cols, boolean[][] editableMask, String[][] data, String description) {
        this(bean, rows, cols);
        if (description != null) {
            descArea.setText(description);
            descArea.setCaretPosition(0);
        }
        // data must be at least rows x cols, and the mask too if it is given. The model keeps this
        // array itself, so cell edits are written into the caller's array.
        table.setEditableMask(editableMask);
        table.setData(data);
        // These ids already belong to this table, so finding them in the document later is not
        // reported as a clash. Repeated ids are added once per cell.
        existingIds = new ArrayList();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (data[i][j] != null && data[i][j].length() > 0) {
                    existingIds.add(data[i][j]);
                }
            }
        }
    }

    /**
     * Builds the layout for the panel with table dimensions and description,
     * using a grid panel.
     * @param editPanel the empty edit panel to be set up
     * @param rows the current number of rows to display
     * @param cols the current number of columns to display
     */
    private void buildLayout(JPanel editPanel, int rows, int cols) {
        gridLayout = new GridBagLayout();
        constraints = new GridBagConstraints();
        editPanel.setLayout(gridLayout);

        OkCancelKeyAdapter okAdapter = new OkCancelKeyAdapter(this);

        // The spinner maximum matches the grid size, so the fixed count cannot exceed the number
        // of rows or columns.
        rowSpinner = new JSpinner(new SpinnerNumberModel(0, 0, rows, 1));
        colSpinner = new JSpinner(new SpinnerNumberModel(0, 0, cols, 1));
        rowSpinner.addChangeListener(this);
        colSpinner.addChangeListener(this);
        ((JSpinner.DefaultEditor) rowSpinner.getEditor()).getTextField().addKeyListener(okAdapter);
        ((JSpinner.DefaultEditor) colSpinner.getEditor()).getTextField().addKeyListener(okAdapter);

        sumLabel = new JLabel(lang.getString("SUM508"));
        // One constraints object is reused for every component. GridBagLayout copies it on each
        // setConstraints, but values not reset here, such as anchor, carry over to the next
        // component.
        constraints.insets = new Insets(3, 2, 1, 5);
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        gridLayout.setConstraints(sumLabel, constraints);
        editPanel.add(sumLabel);

        descArea = new JTextArea(3, 20);
        descArea.setLineWrap(true);
        JScrollPane descPane = new JScrollPane(descArea);
        descPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        descPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        constraints.insets = new Insets(3, 2, 1, 10);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridLayout.setConstraints(descPane, constraints);
        editPanel.add(descPane);

        descLabel = new JLabel(lang.getString("DESC508"));
        constraints.insets = new Insets(10, 2, 1, 5);
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridLayout.setConstraints(descLabel, constraints);
        editPanel.add(descLabel);

        rowLabel = new JLabel(lang.getString("RC"));
        constraints.insets = new Insets(5, 2, 3, 5);
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        gridLayout.setConstraints(rowLabel, constraints);
        editPanel.add(rowLabel);

        constraints.insets = new Insets(2, 2, 3, 5);
        constraints.fill = GridBagConstraints.NONE;
        gridLayout.setConstraints(rowSpinner, constraints);
        editPanel.add(rowSpinner);

        colLabel = new JLabel(lang.getString("CC"));
        constraints.insets = new Insets(2, 5, 3, 5);
        constraints.fill = GridBagConstraints.VERTICAL;
        gridLayout.setConstraints(colLabel, constraints);
        editPanel.add(colLabel);

        // REMAINDER ends the row, so the row label, row spinner, column label and column spinner
        // share one grid row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(2, 2, 3, 5);
        gridLayout.setConstraints(colSpinner, constraints);
        editPanel.add(colSpinner);

        hintLabel = new JLabel(lang.getString("HINT508"));
        constraints.insets = new Insets(10, 2, 1, 5);
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridLayout.setConstraints(hintLabel, constraints);
        editPanel.add(hintLabel);
    }

    public void stateChanged(ChangeEvent evt) {
        if (evt.getSource() == rowSpinner) {
            // The model ignores values outside 0..rowCount, so the spinner bounds are what keep
            // these calls in range.
            table.setFixedRows(((Integer) rowSpinner.getValue()).intValue());
        } else if (evt.getSource() == colSpinner) {
            table.setFixedCols(((Integer) colSpinner.getValue()).intValue());
        }
    }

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
     * Notifies all registered listeners for action events.
     */
    public void fireActionPerformed(ActionEvent evt) {
        if (listeners == null) {
            return;
        }
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((ActionListener) iter.next()).actionPerformed(evt);
        }
    }

    /**
     * Gets the optional description of the table.
     */
    public String getDescription() {
        return descArea.getText();
    }

    /**
     * Gets the data of the fixed header rows and columns. Returns an array
     * consisting of the row headers and the column headers.
     */
    public String[][][] getData() {
        return table.getData();
    }

    /**
     * Sets the current ids of the table cells.
     */
    public void setIds(String[][] data) {
        table.setData(data);
    }

    /**
     *  Gets the number of fixed row headers.
     */
    public int getFixedRows() {
        return table.getFixedRows();
    }

    /**
     * Sets the number of fixed row headers. Does not affect the custom text
     * entered by the user.
     */
    public void setFixedRows(int fixedRows) {
        table.setFixedRows(fixedRows);
        // Setting the spinner fires stateChanged, which applies the same value to the table a
        // second time.
        rowSpinner.setValue(new Integer(fixedRows));
    }

    /**
     *  Gets the number of fixed column headers.
     */
    public int getFixedCols() {
        return table.getFixedCols();
    }

    /**
     * Sets the number of fixed column headers. Does not affect the custom text
     * entered by the user.
     */
    public void setFixedCols(int fixedCols) {
        table.setFixedCols(fixedCols);
        colSpinner.setValue(new Integer(fixedCols));
    }

    /**
     * Sets the number of rows.
     */
    public void setRowCount(int rows) {
        table.setRowCount(rows);
        int value = Math.min(((Integer) rowSpinner.getValue()).intValue(), rows);
        // The current spinner value is kept up to the new maximum, and the fixed row count is
        // lowered with it when the table shrinks below it.
        table.setFixedRows(value);
        rowSpinner.setModel(new SpinnerNumberModel(
                value, 0, rows, 1));
        // The new model brings a new editor, whose text field needs the Enter/Escape listener.
        ((JSpinner.DefaultEditor) rowSpinner.getEditor()).getTextField().addKeyListener(new OkCancelKeyAdapter(this));
        invalidate();
        repaint();
    }

    /**
     * Sets the number of columns.
     */
    public void setColumnCount(int cols) {
        table.setColumnCount(cols);
        int value = Math.min(((Integer) colSpinner.getValue()).intValue(), cols);
        // The same rule applies here to the fixed column count.
        table.setFixedCols(value);
        colSpinner.setModel(new SpinnerNumberModel(
                value, 0, cols, 1));
        ((JSpinner.DefaultEditor) colSpinner.getEditor()).getTextField().addKeyListener(new OkCancelKeyAdapter(this));
        invalidate();
        repaint();
    }

    /**
     * Resize table layout according to specified rows and columns. Will extend
     * or cut all row and column values.
     */
    public void setTableSize(int newRows, int newCols) {
        // Cell text in the overlapping area is kept and the rest is cut. The spinner models are
        // then rebuilt with the new maxima under the same value rule as setRowCount.
        table.setGridSize(newRows, newCols);
        int value = Math.min(((Integer) rowSpinner.getValue()).intValue(), newRows);
        table.setFixedRows(value);
        rowSpinner.setModel(new SpinnerNumberModel(
                value, 0, newRows, 1));
        ((JSpinner.DefaultEditor) rowSpinner.getEditor()).getTextField().addKeyListener(new OkCancelKeyAdapter(this));
        value = Math.min(((Integer) colSpinner.getValue()).intValue(), newCols);
        table.setFixedCols(value);
        colSpinner.setModel(new SpinnerNumberModel(
                value, 0, newCols, 1));
        ((JSpinner.DefaultEditor) colSpinner.getEditor()).getTextField().addKeyListener(new OkCancelKeyAdapter(this));
        TableModel model = table.getModel();
        table.setModel(model);
        invalidate();
        doLayout();
    }

    /**
     * Terminates any current editing transaction.
     */
    public void stopEditing() {
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Checks for unique and valid ids in the current table. Two problems might
     * occur. Either the non-empty Strings won't contain valid ids or there
     * might be duplicates. Also ids currently found elsewhere might cause
     * errors. invalid id takes priority against duplicates, against already
     * existing ids elsewhere.
     */
    public boolean checkIds(EditorSettings bean) {
        // With no header cells there is nothing to check. error is left as it was from the
        // previous call.
        if (table.getFixedRows() == 0 && table.getFixedCols() == 0) {
            return true;
        }
        HtmlDocument.ChangeTracker nameTable = bean.getStore().getNameAttr();
        List ids = new ArrayList();
        List duplicates = new ArrayList();
        List invalids = null;
        StringBuffer invalidList = null;
        StringBuffer duplicateList = null;

        // This scans every cell of the grid, not only the current header region. Text left in
        // cells after the fixed count was lowered is checked too.
        String[][] rows = table.model.data;
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                String id = rows[i][j];
                if (id == null || id.length() <= 0) continue;
                // Only the first occurrence is tested for validity. Later copies go to duplicates,
                // each listed once; for example, cells "a","b","a","a" give the duplicate list
                // "a".
                if (!ids.contains(id)) {
                    if (!StringUtil.isValidId(id)) {
                        if (invalids == null) {
                            invalids = new ArrayList();
                        }
                        invalids.add(id);
                    }
                    ids.add(id);
                } else {
                    if (!duplicates.contains(id)) {
                        duplicates.add(id);
                        if (duplicateList == null) {
                            duplicateList = new StringBuffer();
                            duplicateList.append(id);
                        } else {
                            duplicateList.append(", ");
                            duplicateList.append(id);
                        }
                    }
                }
            }
        }

        // Only one problem is reported per call: invalid ids first, then duplicates, then ids
        // already present in the document.
        if (invalids != null) {
            Iterator iter = invalids.iterator();
            while (iter.hasNext()) {
                String id = (String) iter.next();
                if (invalidList == null) {
                    invalidList = new StringBuffer();
                    invalidList.append(id);
                } else {
                    invalidList.append(", ");
                    invalidList.append(id);
                }
            }
            error = lang.getString("INVID508") + " : " + invalidList.toString();
            return false;
        }

        if (duplicateList != null) {
            error = lang.getString("DUPID508") + " : " + duplicateList.toString();
            return false;
        }

        // check existing ids
        invalids = new ArrayList();
        // duplicateList is reused here to build the list of ids already in use.
        duplicateList = null;
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                if (rows[i][j] != null && rows[i][j].length() > 0) {
                    if (nameTable.lookupElement(rows[i][j], false, false) != null) {
                        // An id found in the document is accepted only if it was among the ids
                        // passed in with the initial data.
                        if (existingIds == null || !existingIds.contains(rows[i][j])) {
                            if (!invalids.contains(rows[i][j])) {
                                invalids.add(rows[i][j]);
                            }
                        }
                    }
                }
            }
        }
        if (invalids.size() > 0) {
            Iterator iter = invalids.iterator();
            while (iter.hasNext()) {
                String id = (String) iter.next();
                if (duplicateList == null) {
                    duplicateList = new StringBuffer();
                    duplicateList.append(id);
                } else {
                    duplicateList.append(", ");
                    duplicateList.append(id);
                }
            }
            error = lang.getString("ID508") + " : " + duplicateList.toString();
            return false;
        }
        return true;
    }

    /**
     * Gets the error message occurred after the last checking operation.
     */
    public String getError() {
        return error;
    }

    static class GrayCellRenderer extends JComponent
            implements TableCellRenderer {

        private final SpreadsheetPanel owner;

        GrayCellRenderer(SpreadsheetPanel owner) {
            this.owner = owner;
        }

        /**
         * Paints a gray rectangle for the cells outside the fixed header rows
         * and columns. No content is rendered.
         */
        public void paint(Graphics g) {
            g.setColor(Color.GRAY);
            // The 1-pixel inset leaves the table's grid lines visible around each gray cell.
            g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean selected, boolean hasFocus,
                int row, int column) {
            return this;
        }
    }

    static class CellGridModel extends AbstractTableModel {

        int rowCount;
        int columnCount;
        int fixedRows;
        int fixedCols;
        String data[][];
        boolean[][] editableMask;
        boolean editable;
        private final SpreadsheetPanel owner;

        CellGridModel(SpreadsheetPanel owner, int rowCount, int columnCount) {
            this.owner = owner;
            this.rowCount = rowCount;
            this.columnCount = columnCount;
            data = new String[rowCount][columnCount];
            fixedRows = 0;
            fixedCols = 0;
            editable = true;
        }

        void setEditableMask(boolean[][] mask) {
            this.editableMask = mask;
        }

        public void setRowCount(int newRowCount) {
            rowCount = newRowCount;
            reallocate(rowCount, columnCount);
            fireTableStructureChanged();
        }

        public void setColumnCount(int newColumnCount) {
            columnCount = newColumnCount;
            reallocate(rowCount, columnCount);
            fireTableStructureChanged();
        }

        public void resize(int newRowCount, int newColumnCount) {
            rowCount = newRowCount;
            columnCount = newColumnCount;
            reallocate(rowCount, columnCount);
            fireTableStructureChanged();
        }

        /**
         * This copies the overlap of the old and new sizes. For example, going from 3x4 to 2x5
         * copies rows 0-1 and columns 0-3, leaves column 4 null and drops row 2. fixedRows and
         * fixedCols are not clamped here.
         */
        private void reallocate(int rowCount, int colCount) {
            String[][] temp = new String[rowCount][colCount];
            for (int i = 0; i < rowCount; i++) {
                if (i < data.length) {
                    for (int j = 0; j < colCount; j++) {
                        if (j < data[i].length) {
                            temp[i][j] = data[i][j];
                        }
                    }
                }
            }
            data = temp;
        }

        /**
         * Sets the number of fixed row headers. Does not affect the custom text
         * entered by the user.
         */
        void setFixedRows(int rows) {
            // An out-of-range value is ignored silently, so the previous count stays.
            if (rows < 0 || rows > rowCount) {
                return;
            }
            fixedRows = rows;
        }

        /**
         * Sets the number of fixed column headers. Does not affect the custom
         * text entered by the user.
         */
        void setFixedCols(int cols) {
            if (cols < 0 || cols > columnCount) {
                return;
            }
            fixedCols = cols;
        }

        /**
         *  Returns the number of fixed row headers.
         */
        int getFixedRows() {
            return fixedRows;
        }

        /**
         *  Returns the number of fixed column headers.
         */
        int getFixedCols() {
            return fixedCols;
        }

        /**
         *  Sets whether the header cells can be edited.
         */
        void setEditable(boolean editable) {
            this.editable = editable;
        }

        /**
         * States whether the header cells can be edited.
         */
        boolean isEditable() {
            return editable;
        }

        /**
         * Gets the data of the fixed header rows and columns. Returns an array
         * consisting of the row headers and the column headers.
         */
        String[][][] getData() {
            // This changes the model: blank header cells are set to null in data itself before the
            // result arrays are built.
            String[][][] strings = new String[2][][];
            // remove messy blanks
            for (int i = 0; i < fixedRows; i++) {
                for (int j = 0; j < columnCount; j++) {
                    if (data[i][j] != null &&
                            data[i][j].trim().length() == 0) {
                        data[i][j] = null;
                    }
                }
            }
            for (int i = 0; i < fixedCols; i++) {
                for (int j = 0; j < rowCount; j++) {
                    if (data[j][i] == null ||
                            data[j][i].trim().length() == 0) {
                        data[j][i] = null;
                    }
                }
            }
            // row headings
            String[][] rowHeads = null;
            if (fixedRows > 0) {
                rowHeads = new String[fixedRows][columnCount];
                for (int i = 0; i < fixedRows; i++) {
                    for (int j = 0; j < columnCount; j++) {
                        if (data[i][j] != null) {
                            rowHeads[i][j] = data[i][j].trim();
                        } else {
                            rowHeads[i][j] = null;
                        }
                    }
                }
            }
            // column headings
            String[][] colHeads = null;
            if (fixedCols > 0) {
                // colHeads is indexed by absolute row, so rows below fixedRows stay null because
                // those cells belong to rowHeads. For example, a 3x3 grid with one fixed row and
                // column gives rowHeads 1x3 and colHeads 3x1 with colHeads[0][0] null.
                colHeads = new String[rowCount][fixedCols];
                for (int i = fixedRows; i < rowCount; i++) {
                    for (int j = 0; j < fixedCols; j++) {
                        if (data[i][j] != null) {
                            colHeads[i][j] = data[i][j].trim();
                        } else {
                            colHeads[i][j] = null;
                        }
                    }
                }
            }
            // An element is null when its count is 0.
            strings[0] = rowHeads;
            strings[1] = colHeads;
            return strings;
        }

        public void setData(String[][] newData) {
            data = newData;
        }

        boolean isFixedCell(int rowIndex, int columnIndex) {
            return rowIndex < fixedRows || columnIndex < fixedCols;
        }

        public int getColumnCount() {
            return columnCount;
        }

        public int getRowCount() {
            return rowCount;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (!isFixedCell(rowIndex, columnIndex)) {
                // Cells outside the headers show a placeholder instead of data, and masked header
                // cells show a different one.
                return "----";
            }
            if (editableMask != null &&
                    !editableMask[rowIndex][columnIndex]) {
                return "****";
            }
            return data[rowIndex][columnIndex];
        }

        /**
         * Gets whether a particular cell lies in the editable region of the
         * fixed header rows and columns.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (!editable ||
                    !isFixedCell(rowIndex, columnIndex)) {
                return false;
            }
            if (editableMask == null ||
                    editableMask[rowIndex][columnIndex]) {
                return true;
            }
            return false;
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // The value is cast to String, which is what the default JTable editor supplies. Text
            // is stored trimmed.
            data[rowIndex][columnIndex] = ((String) aValue).trim();
        }
    } // end inner class

    static class CellTable extends JTable {

        CellGridModel model;
        GrayCellRenderer renderer;
        private final SpreadsheetPanel owner;

        CellTable(SpreadsheetPanel owner, int rowCount, int columnCount, int fixedRows, int fixedCols) {
            this.owner = owner;
            renderer = new GrayCellRenderer(owner);
            model = new CellGridModel(owner, rowCount, columnCount);
            model.setFixedRows(fixedRows);
            model.setFixedCols(fixedCols);
            setModel(model);
            // There is no column header row, and AUTO_RESIZE_OFF keeps column widths fixed so wide
            // grids scroll horizontally.
            setTableHeader(null);
            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        }

        void setEditableMask(boolean[][] mask) {
            model.setEditableMask(mask);
        }

        public TableCellRenderer getCellRenderer(int row, int column) {
            // When header editing is disabled, every cell, including header cells, is painted
            // gray.
            if (!model.isEditable() || !model.isFixedCell(row, column)) {
                return renderer;
            }
            return super.getCellRenderer(row, column);
        }

        void setFixedRows(int fixedRows) {
            model.setFixedRows(fixedRows);
            // A pending edit is committed before repainting, so typed text is not lost when the
            // header region changes.
            if (getCellEditor() != null) {
                getCellEditor().stopCellEditing();
            }
            if (getSelectedColumn() != -1 && getSelectedRow() != -1) {
                clearSelection();
            }
            repaint();
        }

        void setFixedCols(int fixedCols) {
            model.setFixedCols(fixedCols);
            if (getCellEditor() != null) {
                getCellEditor().stopCellEditing();
            }
            if (getSelectedColumn() != -1 && getSelectedRow() != -1) {
                clearSelection();
            }
            repaint();
        }

        /**
         *  Returns the number of fixed row headers.
         */
        int getFixedRows() {
            return model.getFixedRows();
        }

        /**
         *  Returns the number of fixed column headers.
         */
        int getFixedCols() {
            return model.getFixedCols();
        }

        /**
         * Sets the number of rows.
         */
        public void setRowCount(int newRowNumber) {
            model.setRowCount(newRowNumber);
        }

        /**
         * Sets the number of columns.
         */
        public void setColumnCount(int newColumnNumber) {
            model.setColumnCount(newColumnNumber);
        }

        /**
         * Resize the rows and columns, adding or cutting values.
         */
        public void setGridSize(int newRowCount, int newColumnCount) {
            model.resize(newRowCount, newColumnCount);
        }

        /**
         * Sets whether the header cells can be edited.
         */
        public void setEditable(boolean editable) {
            if (model.isEditable() != editable) {
                if (model.isEditable()) { // disabling
                    if (getSelectedColumn() != -1 && getSelectedRow() != -1) {
                        // When disabling, a pending edit is discarded rather than committed.
                        getCellEditor(getSelectedRow(),
                                getSelectedColumn()).cancelCellEditing();
                        clearSelection();
                    }
                }
                model.setEditable(editable);
            }
            repaint();
        }

        public Dimension getPreferredSize() {
            return super.getPreferredSize();
        }

        public String[][][] getData() {
            // A panel whose editing is disabled returns null from getData().
            if (model.isEditable()) {
                return model.getData();
            }
            return null;
        }

        public void setData(String[][] data) {
            model.setData(data);
            repaint();
        }
    } // end inner class

    static class OkCancelKeyAdapter extends KeyAdapter {

        private final SpreadsheetPanel owner;

        OkCancelKeyAdapter(SpreadsheetPanel owner) {
            this.owner = owner;
        }

        /**
         * Notifies the registered action listeners with an OK action on Enter
         * and a Cancel action on Escape.
         */
        public void keyPressed(KeyEvent evt) {
            // This is attached to the spinner editors. Enter and Escape reach the panel's
            // listeners as action events whose command is the localized OK or Cancel label, with
            // id 0.
            ActionEvent aEvt;
            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                aEvt = new ActionEvent(
                        owner, 0,
                        owner.lang.getString("BTN_OK"));
                owner.fireActionPerformed(aEvt);
            } else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                aEvt = new ActionEvent(
                        owner, 0,
                        owner.lang.getString("BTN_CANCEL"));
                owner.fireActionPerformed(aEvt);
            }
        }
    }
}
